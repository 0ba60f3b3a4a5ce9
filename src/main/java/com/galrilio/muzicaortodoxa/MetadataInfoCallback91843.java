/*
 * Turns stream metadata fetched for one AudioItem into the track-info fields of Radio91843, then
 * swaps the progress dialog (3) for the info dialog (2). With usable metadata, the title gains the
 * song name and a multi-line status block is built. Without it, only the item's own title and
 * description are used.
 */
package com.galrilio.muzicaortodoxa;

final class MetadataInfoCallback91843 implements MetadataListener {
    final Radio91843 radio;
    final AudioItem item;

    MetadataInfoCallback91843(Radio91843 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;

        // Both null and the shared empty instance, compared by identity, mean "no metadata" and
        // take the else branch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // An empty song title leaves the bare item title; otherwise it follows a blank line,
            // e.g. "Station" + sep + sep + "Song".
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }

            StringBuilder sb = new StringBuilder();
            String statusText;
            // Any nonzero stream status counts as online.
            if (metadata.getStreamStatus() != 0) {
                statusText = radio.getString(R.string.metadata_status_online);
            } else {
                statusText = radio.getString(R.string.metadata_status_offline);
            }
            sb.append(statusText);

            // Appends four lines after the status: current/unique listeners, peak, max and
            // bitrate, each preceded by the platform line separator.
            sb.append(separator)
                    .append(radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()))
                    .append(separator)
                    .append(radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
                    .append(separator)
                    .append(radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
                    .append(separator)
                    .append(radio.getString(R.string.metadata_bitrate, metadata.getBitrate()));
            radio.trackInfoShoutcast = sb.toString();
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }

        // Streams carry no artist, album or year, so these are blanked so that values from an
        // earlier track never show.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();

        // The scroll offset is reset so the new dialog opens at the top, and the pending item is
        // cleared before dialog 2 is shown.
        radio.scrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
