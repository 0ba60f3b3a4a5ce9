/*
 * Handles stream metadata for one item on behalf of Radio91818: closes dialog 3, drops the loader
 * reference and writes the trackInfo fields, then opens dialog 2. Usable metadata adds the song
 * title under the item title and builds a status text from the listener counts and bitrate; null
 * or empty metadata leaves only the item's title and description.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91818MetadataCallback implements MetadataListener {
    final AudioItem item;
    final Radio91818 activity;

    Radio91818MetadataCallback(Radio91818 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
        this.activity.removeDialog(3);

        this.activity.trackInfoLoader = null;

        // Null and the object returned by empty(), compared by identity, both fall to the plain
        // branch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            // The song title is appended after a blank line only when it is non-empty, e.g.
            // "Station", blank line, "Song".
            if (metadata.getSongTitle().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() + newline + newline + metadata.getSongTitle();
            }
            else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }

            // Nonzero status shows as online; the lines that follow give current and unique
            // listeners, peak, maximum and bitrate, one per line.
            this.activity.trackInfoShoutcast = (metadata.getStreamStatus() != 0 ? this.activity.
                    getString(R.string.metadata_status_online) :
                    this.activity.getString(R.string.metadata_status_offline)) +
                    newline +
                    this.activity.getString(R.string.metadata_current_listeners, metadata.
                            getCurrentListeners(), metadata.getUniqueListeners()) +
                    newline +
                    this.activity.getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners()) +
                    newline +
                    this.activity.getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners()) +
                    newline + this.activity.
                    getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        else {
            this.activity.trackInfoTitle = item.getTitle();
            this.activity.trackInfoShoutcast = "";
        }

        // Cleared so that fields from a previously shown track do not carry over.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        // Reset to zero so the dialog starts scrolled to the top.
        this.activity.listScrollY = 0;

        this.activity.showingTrackInfo = true;
        // trackInfoItem is cleared along with trackInfoLoader above, before the dialog opens.
        this.activity.trackInfoItem = null;
        this.activity.showDialog(2);
    }
}
