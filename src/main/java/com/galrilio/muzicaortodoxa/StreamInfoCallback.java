/*
 * Fills Radio91814's track info fields from a TrackInfo result and shows the track info dialog; a
 * null result still shows it, with artist, album and year empty.
 */
package com.galrilio.muzicaortodoxa;

// Receives track info for a single stream and shows the track info dialog.
final class StreamInfoCallback implements TrackInfoListener {
    final Radio91814 radio;
    final AudioItem item;

    StreamInfoCallback(Radio91814 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Always close the loading dialog when info resolves.
        radio.removeDialog(3);
        radio.pendingLoadTask = null;
        radio.trackInfoTitle = item.getTitle();
        
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        
        // Stream stats are blanked because this path carries no server metadata.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        
        // Reset so the dialog opens at the top, not at the offset kept from the previous item.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
