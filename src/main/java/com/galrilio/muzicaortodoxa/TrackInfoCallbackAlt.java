/*
 * Fills Radio91815's track info fields from stream metadata and shows the track info dialog. With
 * usable metadata the song title follows the item title after a blank line, and trackInfoShoutcast
 * becomes five lines: online or offline status, current and unique listeners, peak, max and
 * bitrate. Otherwise only the item title shows and the stats are blank.
 */
package com.galrilio.muzicaortodoxa;

// Variant stream metadata callback that shows the track info dialog.
final class TrackInfoCallbackAlt implements MetadataListener {
    final Radio91815 radio;
    final AudioItem item;

    TrackInfoCallbackAlt(Radio91815 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
        radio.removeDialog(3);
        radio.trackInfoLoadTask = null;
        // Compared by reference with StreamMetadata.empty(), so only that exact object counts as
        // empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String endl = System.getProperty("line.separator");
            // E.g. item title T and song S give T, two line separators, then S; an empty song
            // title leaves just T.
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + endl + endl + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            // Any nonzero status counts as online.
            String status = metadata.getStreamStatus() != 0 ?
                radio.getString(R.string.metadata_status_online) :
                radio.getString(R.string.metadata_status_offline);
            radio.trackInfoShoutcast = status + endl + 
                radio.getString(R.string.metadata_current_listeners, 
                    metadata.getCurrentListeners(), metadata.getUniqueListeners()) + endl + 
                radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + endl + 
                radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + endl + 
                radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfo = null;
        radio.showDialog(2);
    }
}
