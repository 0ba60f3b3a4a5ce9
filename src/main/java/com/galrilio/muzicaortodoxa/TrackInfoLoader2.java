/*
 * Radio91819's receiver for the StreamMetadata that StreamInfoTask passes on when its fetch ends.
 * It removes progress dialog 3, clears trackInfoTask and writes either the item's title with the
 * song and a statistics block, or the title alone. It then empties the tags, sets scrollY to 0,
 * clears trackInfoItem and opens dialog 2.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Builds Radio91819's track info dialog for a stream from its server's status: whether it is on
 * air, its listeners and bitrate, and the song playing.
 */
final class TrackInfoLoader2 implements MetadataListener
{
    final Radio91819 activity;
    final AudioItem item;

    TrackInfoLoader2(Radio91819 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // A server that could not be asked leaves only the item's title.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            // Reached only for a parsed status, since every failed fetch or bad status line yields
            // the shared EMPTY instance, which the reference test above turns away.
            String newline = System.getProperty("line.separator");
            // A song title is added after a blank line, e.g. "Station" plus "Hymn" gives
            // "Station", two separators, "Hymn"; without one the title stays as the item's.
            if (metadata.getSongTitle().length() > 0)
            {
                activity.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            }
            else
            {
                activity.trackInfoTitle = item.getTitle();
            }
            // The status flag picks online for any nonzero value. Four lines follow: current and
            // unique listeners, peak, maximum and bitrate.
            activity.trackInfoShoutcast = activity.getString(metadata.getStreamStatus() != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline + activity.getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())
                    + newline + activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
                    + newline + activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
                    + newline + activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        else
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
