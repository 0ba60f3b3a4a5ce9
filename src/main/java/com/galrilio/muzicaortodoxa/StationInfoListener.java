/*
 * Handles stream metadata for one station item of a Radio91848 activity: it removes dialog 3,
 * clears trackInfoTask, fills the track-info fields and shows dialog 2. Real metadata adds the
 * song to the title and builds a status block. Null or empty metadata keeps the item title and
 * leaves the block blank. Artist, album and year are always blank here.
 */
package com.galrilio.muzicaortodoxa;

final class StationInfoListener
    implements MetadataListener
{
    StationInfoListener(Radio91848 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // The empty check is by reference, so only the instance returned by StreamMetadata.empty()
        // counts as empty.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // Example: the item Station and the song Hymn give Station, a blank line, then Hymn.
            if (metadata.getSongTitle().length() > 0)
                activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(lineSeparator).append(lineSeparator).append(metadata.getSongTitle()).toString();
            else
                activity.trackInfoTitle = item.getTitle();
            int statusRes;
            String status;
            // Any nonzero status reads as online.
            if (metadata.getStreamStatus() != 0)
                statusRes = R.string.metadata_status_online;
            else
                statusRes = R.string.metadata_status_offline;
            status = activity.getString(statusRes);
            // The block is built as lines split by the system line separator: status, current
            // listeners with unique listeners, peak, max, then bitrate.
            activity.trackInfoShoutcast = (new StringBuilder()).append(status).append(lineSeparator).append(activity.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())
            })).append(lineSeparator).append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(metadata.getPeakListeners())
            })).append(lineSeparator).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(metadata.getMaxListeners())
            })).append(lineSeparator).append(activity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(metadata.getBitrate())
            })).toString();
        } else
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

    final Radio91848 activity;
    final AudioItem item;
}
