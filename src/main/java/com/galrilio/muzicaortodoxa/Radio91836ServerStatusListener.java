/*
 * Takes the stream server metadata delivered for an item and fills Radio91836's trackInfo fields
 * before showing dialog 2. Dialog 3 is removed and trackInfoTask is cleared first. When the
 * metadata is present, the song title is appended to the item title after a blank line, and the
 * Shoutcast text lists status, listeners, peak, maximum and bitrate, one per line. Otherwise, only
 * the item title is used and the Shoutcast text is empty. gettingTrackInfoFor is cleared before
 * display.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91836ServerStatusListener implements MetadataListener {
    final AudioItem item;
    final Radio91836 radio;
    
    Radio91836ServerStatusListener(Radio91836 param, AudioItem audioItem) {
        super();
        this.radio = param;
        this.item = audioItem;
    }
    
    @Override
    public void onStreamInfo(StreamMetadata streamMetadata) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        // Null and the shared StreamMetadata.empty() instance both take the plain-title branch;
        // the comparison is by reference.
        if(streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            // An empty song title leaves the item title unchanged, with no blank line added.
            if(streamMetadata.getSongTitle().length() > 0) {
                this.radio.trackInfoTitle = this.item.getTitle() + lineSep + lineSep + streamMetadata.getSongTitle();
            } else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }

            // A nonzero stream status selects the online string; each formatted line is joined
            // with the system line separator.
            this.radio.trackInfoShoutcast = (streamMetadata.getStreamStatus()!=0 ? this.radio.getString(R.string.metadata_status_online) : this.radio.getString(R.string.metadata_status_offline)) + lineSep +
                    this.radio.getString(R.string.metadata_current_listeners, streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners()) + lineSep +
                    this.radio.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners()) + lineSep +
                    this.radio.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners()) + lineSep +
                    this.radio.getString(R.string.metadata_bitrate, streamMetadata.getBitrate());
        } else {
            this.radio.trackInfoTitle = this.item.getTitle();
            this.radio.trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked in both branches, since the server metadata carries
        // none of them.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.gettingTrackInfoFor = null;
        this.radio.showDialog(2);
    }
}
