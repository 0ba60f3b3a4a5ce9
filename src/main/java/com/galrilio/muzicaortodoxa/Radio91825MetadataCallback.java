/*
 * Receives stream metadata for one item, removes dialog 3, and builds the title and a multi-line
 * status text from the metadata. It then blanks artist, album and year and shows dialog 2. It
 * differs from Radio91825TrackInfoCallback by filling trackInfoShoutcast rather than artist, album
 * and year.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91825MetadataCallback implements MetadataListener {
    final Radio91825 radio;
    final AudioItem item;

    Radio91825MetadataCallback(Radio91825 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamMetadata meta) {
        this.radio.removeDialog(3);
        this.radio.trackInfoFetchTask = null;
        // Null metadata, or the same object StreamMetadata.empty() returns (compared by
        // reference), falls back to the item title alone with no status text.
        if (meta == null || meta == StreamMetadata.empty()) {
            this.radio.trackInfoTitle = this.item.getTitle();
            this.radio.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line, for example
            // "Station", two line separators, then "Song".
            if (meta.getSongTitle().length() > 0) {
                this.radio.trackInfoTitle = this.item.getTitle() + newline + newline + meta.getSongTitle();
            } else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }
            // Builds five lines joined by the platform line separator: online or offline (any
            // non-zero status counts as online), current and unique listeners, peak listeners,
            // maximum listeners, and bitrate.
            this.radio.trackInfoShoutcast = new StringBuilder()
                    .append(meta.getStreamStatus() != 0 ? this.radio.getString(R.string.metadata_status_online)
                            : this.radio.getString(R.string.metadata_status_offline)).append(newline)
                    .append(this.radio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(meta.getCurrentListeners()), Integer.valueOf(meta.getUniqueListeners()))).append(newline)
                    .append(this.radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(meta.getPeakListeners()))).append(newline)
                    .append(this.radio.getString(R.string.metadata_max_listeners, Integer.valueOf(meta.getMaxListeners()))).append(newline)
                    .append(this.radio.getString(R.string.metadata_bitrate, Integer.valueOf(meta.getBitrate()))).toString();
        }
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
