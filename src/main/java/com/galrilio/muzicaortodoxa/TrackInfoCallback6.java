/*
 * Receives fetched track info for a Radio91839 item. It closes dialog 3, clears loadTask and
 * trackInfoItem, copies title, artist, album, year and description into the radio's fields, resets
 * the scroll to the top and shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoCallback6 implements TrackInfoListener {
    final AudioItem item;
    final Radio91839 radio;

    TrackInfoCallback6(Radio91839 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.loadTask = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.getArtist();
            this.radio.trackInfoAlbum = trackInfo.getAlbum();
            this.radio.trackInfoYear = trackInfo.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
