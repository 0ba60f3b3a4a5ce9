/*
 * Turns a stream-metadata lookup result into the activity's track-info fields, then ends the
 * lookup and shows dialog 2. If metadata is present, the title gets the current song after a blank
 * line. The stream text then holds the online status, current and unique listeners, peak and max
 * listeners, and bitrate, one per line. With null or empty metadata the text stays empty and the
 * title is the item title alone. Artist, album and year are always blanked and the description
 * comes from the item.
 */
package com.galrilio.muzicaortodoxa;

final class ExtendedMetadataReceiver implements MetadataListener {
    final Radio91839 activity;
    final AudioItem item;

    ExtendedMetadataReceiver(Radio91839 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void onStreamInfo(StreamMetadata metadata) {
        // The progress dialog is removed and loadTask released first, so the lookup counts as
        // finished before the info is shown.
        activity.removeDialog(3);
        activity.loadTask = null;
        // The empty check compares by reference against the shared empty instance.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "A" and song "B" give "A", separator, separator, "B". An
                // empty song title leaves just "A".
                activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(lineSeparator).append(lineSeparator).append(metadata.getSongTitle()).toString();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            String statusLine;
            // Any non-zero status means online; only 0 means offline.
            if (metadata.getStreamStatus() != 0) {
                statusLine = activity.getString(R.string.metadata_status_online);
            } else {
                statusLine = activity.getString(R.string.metadata_status_offline);
            }

            // The five lines are joined by the platform line separator in this order: status,
            // current and unique listeners, peak, max, bitrate. Each count is formatted by its own
            // string resource.
            activity.trackInfoShoutcast =
                    new StringBuilder()
                            .append(statusLine)
                            .append(lineSeparator)
                            .append(
                                    activity.getString(
                                            R.string.metadata_current_listeners,
                                            Integer.valueOf(metadata.getCurrentListeners()),
                                            Integer.valueOf(metadata.getUniqueListeners()))
                            )
                            .append(lineSeparator)
                            .append(
                                    activity.getString(
                                            R.string.metadata_peak_listeners,
                                            Integer.valueOf(metadata.getPeakListeners())))
                            .append(lineSeparator)
                            .append(
                                    activity.getString(
                                            R.string.metadata_max_listeners,
                                            Integer.valueOf(metadata.getMaxListeners())))
                            .append(lineSeparator)
                            .append(
                                    activity.getString(
                                            R.string.metadata_bitrate,
                                            Integer.valueOf(metadata.getBitrate())))
                            .toString();
        }

        // These fields are blanked so that values from an earlier track lookup do not show next to
        // stream data.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        // Reset so the next dialog opens at the top, not at an old scroll offset.
        activity.trackInfoScrollY = 0;
        // Every track-info field is filled before showDialog(2) is called.
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
