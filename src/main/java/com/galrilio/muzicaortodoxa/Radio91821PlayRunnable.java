/*
 * Removes dialog 3 and drops any pending info task and item. It then fills the track info fields
 * from the item's title and description alone, blanking artist, album, year and stream text, and
 * shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Shows the track info dialog without extra metadata.
 */
final class Radio91821PlayRunnable implements Runnable {
    final Radio91821 radio;
    final AudioItem item;

    Radio91821PlayRunnable(Radio91821 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // Reset so the scroll position restored later starts at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
