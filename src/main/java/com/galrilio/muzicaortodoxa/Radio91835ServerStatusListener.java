/*
 * Takes the stream server metadata delivered for an item and fills Radio91835's track fields
 * before showing dialog 2. Dialog 3 is removed and trackInfoTask is cleared first. With real
 * metadata, the current song is appended to the title after a blank line, and trackShoutcast lists
 * online status, listeners, peak, maximum and bitrate on separate lines. With null or the empty
 * instance, only the item title is used. Artist, album and year are always blanked.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91835ServerStatusListener implements MetadataListener {
    final AudioItem item;
    final Radio91835 radio;

    Radio91835ServerStatusListener(Radio91835 param, AudioItem audioItem) {
        super();
        this.radio = param;
        this.item = audioItem;
    }

    @Override
    public void onStreamInfo(StreamMetadata streamMetadata) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        // The empty check compares by reference against StreamMetadata.empty().
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                // Example: an item titled Radio with song Hymn gives Radio, an empty line, then
                // Hymn.
                this.radio.trackTitle = this.item.getTitle() + lineSep + lineSep + streamMetadata.getSongTitle();
            } else {
                this.radio.trackTitle = this.item.getTitle();
            }

            // Any nonzero stream status counts as online; current and unique listeners share one
            // line.
            this.radio.trackShoutcast = (streamMetadata.getStreamStatus()!=0 ? this.radio.getString(R.string.metadata_status_online) : this.radio.getString(R.string.metadata_status_offline)) + lineSep +
                    this.radio.getString(R.string.metadata_current_listeners, streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners()) + lineSep +
                    this.radio.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners()) + lineSep +
                    this.radio.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners()) + lineSep +
                    this.radio.getString(R.string.metadata_bitrate, streamMetadata.getBitrate());
        } else {
            this.radio.trackTitle = this.item.getTitle();
            this.radio.trackShoutcast = "";
        }

        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
