/*
 * Shows dialog 2 for a Radio91840 item using only the item's own title and description. It closes
 * dialog 3, clears infoTask and pendingTrackInfoItem, blanks the artist, album, year and stream
 * fields, and scrolls to the top.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoRunnableAlt implements Runnable {
    final AudioItem item;
    final Radio91840 radio;

    TrackInfoRunnableAlt(Radio91840 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.pendingTrackInfoItem = null;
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
