/*
 * Fills a Radio91833 screen's info fields from stream metadata for an item, then shows dialog 2.
 * Dialog 3 is removed and the task cleared first. The title gains the current song when one is
 * reported, and a status block lists online state, listeners, peak, maximum and bitrate. Artist,
 * album and year are always blanked. Without usable metadata, only the item's title is kept and
 * the status block is empty.
 */
package com.galrilio.muzicaortodoxa;

final class StreamInfoListenerSecond implements MetadataListener {

    final Radio91833 radio;
    final AudioItem item;

    StreamInfoListenerSecond(Radio91833 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamMetadata meta) {
        radio.removeDialog(3);

        radio.currentTask = null;

        // Metadata is used only if it is non-null and is not the very object
        // StreamMetadata.empty() returns.
        if (meta != null && meta != StreamMetadata.empty()) {
            final String separator = System.getProperty("line.separator");

            if (meta.getSongTitle().length() > 0) {
                // An empty song title leaves the item title alone; otherwise the song is appended
                // after two line separators.
                radio.trackInfoTitle = item.getTitle() + separator + separator + meta.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }

            StringBuilder builder = new StringBuilder();

            // Status 0 selects the offline string; every other value selects online.
            String onlineStatus = (meta.getStreamStatus() == 0 ?
                    radio.getString(R.string.metadata_status_offline) : radio.getString(R.string.metadata_status_online));
            builder.append(onlineStatus).
                    append(separator).
                    append(radio.getString(R.string.metadata_current_listeners, meta.getCurrentListeners(), meta.getUniqueListeners())).
                    append(separator).
                    append(radio.getString(R.string.metadata_peak_listeners, meta.getPeakListeners())).
                    append(separator).
                    append(radio.getString(R.string.metadata_max_listeners, meta.getMaxListeners())).
                    append(separator).
                    append(radio.getString(R.string.metadata_bitrate, meta.getBitrate()));

            radio.trackInfoShoutcast = builder.toString();
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";

        radio.trackInfoDescription = item.getDescription();

        // Scroll offset and flags are reset so the dialog opens at the top and is marked as
        // showing.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;

        radio.showDialog(2);
    }
}
