/*
 * Shows dialog 2 for a Radio91839 item using only the item's own title and description. It closes
 * dialog 3, clears loadTask and trackInfoItem, blanks the artist, album, year and stream fields,
 * and scrolls to the top.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoRunnable2 implements Runnable {
    final AudioItem item;
    final Radio91839 radio;

    TrackInfoRunnable2(Radio91839 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    public final void run() {
        this.radio.removeDialog(3);
        this.radio.loadTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
