/*
 * Receives stream metadata for an item and shows dialog 2 with it, after removing dialog 3 and
 * clearing the pending task. Usable metadata adds the song title under the item title and builds a
 * five-line status text from the stream status, listener counts and bitrate; otherwise the item
 * title stands alone with empty status text. Artist, album and year are blank in both cases.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Stream metadata callback for Radio91822.
 */
final class Radio91822StreamInfoListener implements MetadataListener {
    final Radio91822 radio;
    final AudioItem item;

    Radio91822StreamInfoListener(Radio91822 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // The comparison is by reference, so only null or a value identical to what empty()
        // returns counts as missing.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Song" give "Radio", a blank line, then
            // "Song"; an empty song title leaves "Radio" alone.
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            StringBuilder sb = new StringBuilder();
            int status = metadata.getStreamStatus();
            // Any nonzero status reads as online, zero as offline.
            if (status != 0) {
                sb.append(radio.getString(R.string.metadata_status_online));
            } else {
                sb.append(radio.getString(R.string.metadata_status_offline));
            }
            // Current and unique counts share one formatted line, and peak, max and bitrate get
            // one line each, with separators only between lines.
            int currentListeners = metadata.getCurrentListeners();
            int totalListeners = metadata.getUniqueListeners();
            sb.append(newline);
            sb.append(radio.getString(R.string.metadata_current_listeners,
                    new Object[] { Integer.valueOf(currentListeners),
                            Integer.valueOf(totalListeners) }));
            int peakListeners = metadata.getPeakListeners();
            sb.append(newline);
            sb.append(radio.getString(R.string.metadata_peak_listeners,
                    new Object[] { Integer.valueOf(peakListeners) }));
            int maxListeners = metadata.getMaxListeners();
            sb.append(newline);
            sb.append(radio.getString(R.string.metadata_max_listeners,
                    new Object[] { Integer.valueOf(maxListeners) }));
            int bitrate = metadata.getBitrate();
            sb.append(newline);
            sb.append(radio.getString(R.string.metadata_bitrate,
                    new Object[] { Integer.valueOf(bitrate) }));
            radio.trackInfoShoutcast = sb.toString();
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
