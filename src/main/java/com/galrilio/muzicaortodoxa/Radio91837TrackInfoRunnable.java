/*
 * Opens dialog 2 for the given item without lookup data. It removes dialog 3, clears the pending
 * task and item, and fills the track-info fields with the item's title and description and an
 * empty artist, album, year and stream text. The scroll is reset to the top.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91837TrackInfoRunnable
implements Runnable {
    final Radio91837 radio;
    final AudioItem item;

    Radio91837TrackInfoRunnable(Radio91837 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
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
