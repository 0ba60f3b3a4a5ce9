/*
 * Receives stream metadata for an item and opens dialog 2 with it, after removing dialog 3 and
 * clearing the pending task and item. A null or empty result gives the plain item title and no
 * stream text. Otherwise the song title is appended to the item title and a multi-line stream
 * summary is built. In every case artist, album and year are blanked and the scroll is reset to
 * the top.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91837MetadataCallback
implements MetadataListener {
    final Radio91837 radio;
    final AudioItem item;

    Radio91837MetadataCallback(Radio91837 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata streamMetadata) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        // The check against StreamMetadata.empty() uses ==, so it matches that returned instance
        // only.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            this.radio.trackInfoTitle = this.item.getTitle();
            this.radio.trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                // For item title "Radio" and song "Hymn" this gives "Radio", a blank line, then
                // "Hymn", since the line separator on Android is a newline.
                this.radio.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
            } else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }
            // Any nonzero stream status counts as online.
            String status = streamMetadata.getStreamStatus() != 0 ? this.radio.getString(R.string.metadata_status_online) : this.radio.getString(R.string.metadata_status_offline);
            // The summary has five lines: status, current and unique listeners, peak, max, then
            // bitrate. Each value is filled into its string resource's format arguments.
            this.radio.trackInfoShoutcast = status + lineSeparator + this.radio.getString(R.string.metadata_current_listeners, new Object[]{streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners()}) + lineSeparator + this.radio.getString(R.string.metadata_peak_listeners, new Object[]{streamMetadata.getPeakListeners()}) + lineSeparator + this.radio.getString(R.string.metadata_max_listeners, new Object[]{streamMetadata.getMaxListeners()}) + lineSeparator + this.radio.getString(R.string.metadata_bitrate, new Object[]{streamMetadata.getBitrate()});
        }
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
