/*
 * Receives fetched track info for an item. It removes dialog 3, clears the pending task and item,
 * fills title, artist, album, year and description into the activity's fields with stream text
 * blank, resets the scroll and shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Track info callback for Radio91821.
 */
final class Radio91821TrackInfoListener implements TrackInfoListener {
    final Radio91821 radio;
    final AudioItem item;

    Radio91821TrackInfoListener(Radio91821 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year blank.
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
