/*
 * Fills a Radio91832 screen's info fields from fetched track data and shows dialog 2. Title and
 * description come from the item; artist, album and year come from the result; the stream block is
 * blanked.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoListener2 implements TrackInfoListener {

    final Radio91832 radio;
    final AudioItem item;

    TrackInfoListener2(Radio91832 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.currentTask = null;

        radio.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year instead of failing, so the dialog still
        // opens with the title.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.getDescription();

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;

        radio.showDialog(2);
    }
}
