/*
 * Runs when a stream's status lookup returns. It closes dialog 3, clears Radio91824's running task
 * and fills the screen's track info fields from the item and the server's answer. It then marks
 * the info as shown and opens dialog 2 to display it.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Builds Radio91824's track info for a stream from its server's status: whether it is on air,
 * its listeners and bitrate, and the song playing; then shows dialog 2.
 */
final class AudioLoadCallback implements MetadataListener {
    final Radio91824 radio;
    final AudioItem item;

    AudioLoadCallback(Radio91824 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamMetadata meta) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        // A server that could not be asked leaves only the item's title.
        if (meta == null || meta == StreamMetadata.empty()) {
            this.radio.trackInfoTitle = this.item.getTitle();
            this.radio.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            // When the server names a song, it goes under the station's title after an empty line.
            if (meta.getSongTitle().length() > 0) {
                this.radio.trackInfoTitle = this.item.getTitle() + newline + newline + meta.getSongTitle();
            } else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }
            // A stream status of 0 reads as offline and any other value as online. Each following
            // figure goes on its own line.
            this.radio.trackInfoShoutcast = (meta.getStreamStatus() != 0
                    ? this.radio.getString(R.string.metadata_status_online)
                    : this.radio.getString(R.string.metadata_status_offline))
                    + newline + this.radio.getString(R.string.metadata_current_listeners,
                            meta.getCurrentListeners(), meta.getUniqueListeners())
                    + newline + this.radio.getString(R.string.metadata_peak_listeners, meta.getPeakListeners())
                    + newline + this.radio.getString(R.string.metadata_max_listeners, meta.getMaxListeners())
                    + newline + this.radio.getString(R.string.metadata_bitrate, meta.getBitrate());
        }
        // Streams carry no tags, so these are cleared to keep an earlier track's values out of the
        // dialog.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        // The dialog opens scrolled to the top, and the pending item is dropped because its info
        // is now shown.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(2);
    }
}
