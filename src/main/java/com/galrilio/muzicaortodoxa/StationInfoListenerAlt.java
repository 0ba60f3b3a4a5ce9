/*
 * Stream-metadata callback for one item of a Radio91849 activity. It removes dialog 3 and clears
 * asyncTask, then writes the track-info fields. With metadata, the title also carries the current
 * song and the stream field lists status, listener counts and bitrate. Without metadata, these
 * fall back to the item title and an empty string. It clears gettingTrackInfo and shows dialog 2
 * last.
 */
package com.galrilio.muzicaortodoxa;

final class StationInfoListenerAlt
    implements MetadataListener
{

    StationInfoListenerAlt(Radio91849 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata)
    {
        activity.removeDialog(3);
        activity.asyncTask = null;
        // A null argument, or the very object StreamMetadata.empty() returns, takes the fallback
        // branch.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // An empty song title keeps the item's own title; otherwise a blank line separates the
            // item title from the song.
            if (metadata.getSongTitle().length() > 0)
                activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(lineSeparator).append(lineSeparator).append(metadata.getSongTitle()).toString();
            else
                activity.trackInfoTitle = item.getTitle();
            int statusRes;
            String status;
            // Status 0 is offline, and every other value is online.
            if (metadata.getStreamStatus() != 0)
                statusRes = R.string.metadata_status_online;
            else
                statusRes = R.string.metadata_status_offline;
            status = activity.getString(statusRes);
            // The output is the status line, then current and unique listeners, peak listeners,
            // max listeners and bitrate, one per line.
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
        activity.gettingTrackInfo = null;
        activity.showDialog(2);
    }

    final AudioItem item;
    final Radio91849 activity;
}
