/*
 * Receives stream metadata for a Radio91840 item, removes dialog 3, clears infoTask, fills the
 * track-info fields and shows dialog 2. Null or empty metadata yields only the item's title.
 * Otherwise the song title is appended after a blank line, and a status block lists online state,
 * listener counts, peak, maximum and bitrate, one per line.
 */
package com.galrilio.muzicaortodoxa;

final class ShoutcastInfoCallback2 implements MetadataListener {
    final AudioItem item;
    final Radio91840 radio;

    ShoutcastInfoCallback2(Radio91840 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    public final void onStreamInfo(StreamMetadata streamMetadata) {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        // The == test matches only the instance returned by StreamMetadata.empty(), not another
        // object with the same contents.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            this.radio.trackInfoTitle = this.item.getTitle();
            this.radio.trackInfoShoutcast = "";
        } else {
            // On Android the separator is "\n", so title "X" with song "Y" becomes "X\n\nY".
            String lineSeparator = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                this.radio.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
            } else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }
            // A stream status of 0 reads as offline; any other value reads as online.
            this.radio.trackInfoShoutcast = (streamMetadata.getStreamStatus() != 0 ? this.radio.getString(R.string.metadata_status_online) : this.radio.getString(R.string.metadata_status_offline)) + lineSeparator + this.radio.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.getCurrentListeners()), Integer.valueOf(streamMetadata.getUniqueListeners())) + lineSeparator + this.radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.getPeakListeners())) + lineSeparator + this.radio.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.getMaxListeners())) + lineSeparator + this.radio.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.getBitrate()));
        }
        // Artist, album and year are always blank for streams.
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
