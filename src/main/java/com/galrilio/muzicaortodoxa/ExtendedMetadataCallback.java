/*
 * Receives the result of a stream-metadata lookup and fills the activity's track-info fields from
 * it. It then clears the pending task and item and shows dialog 2. The title is the item title,
 * plus the current song when one is given. The stream text lists the online status, listeners and
 * bitrate. If no metadata came back, only the item title and an empty stream text are used.
 */
package com.galrilio.muzicaortodoxa;

final class ExtendedMetadataCallback implements MetadataListener {
    final Radio91838 activity;
    final AudioItem item;

    ExtendedMetadataCallback(Radio91838 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void onStreamInfo(StreamMetadata metadata) {
        // The lookup has finished, so dialog 3 is removed and the task reference is dropped before
        // the fields are filled.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Null and the shared empty instance, checked by reference, both lead to the title-only
        // fallback.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title goes after a blank line. Example: item "A", song "B" gives
            // "A", separator, separator, "B".
            if (metadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + newLine + newLine + metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            String status;
            // Any non-zero stream status counts as online.
            if (metadata.getStreamStatus() != 0) {
                status = activity.getString(R.string.metadata_status_online);
            } else {
                status = activity.getString(R.string.metadata_status_offline);
            }

            // Builds five lines in fixed order: status; current and unique listeners in one
            // string; peak listeners; max listeners; bitrate.
            activity.trackInfoShoutcast =
                    status + newLine
                            + activity.getString(
                                    R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.getCurrentListeners()),
                                    Integer.valueOf(metadata.getUniqueListeners()))
                            + newLine
                            + activity.getString(
                                    R.string.metadata_peak_listeners,
                                    Integer.valueOf(metadata.getPeakListeners()))
                            + newLine
                            + activity.getString(
                                    R.string.metadata_max_listeners,
                                    Integer.valueOf(metadata.getMaxListeners()))
                            + newLine
                            + activity.getString(
                                    R.string.metadata_bitrate,
                                    Integer.valueOf(metadata.getBitrate()));
        }

        // Stream metadata has no artist, album or year, so these are blanked and no earlier values
        // remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        // The next track-info view starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        // Every track-info field is set before showDialog(2). The flag and the cleared item record
        // that the info is now showing and the lookup is over.
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
