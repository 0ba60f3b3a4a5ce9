/*
 * Shows dialog 2 for one item with only its title and description, after removing the loading
 * dialog and clearing the load task and pending item.
 */
package com.galrilio.muzicaortodoxa;

final class TrackLoadRunnable2 implements Runnable {
    final Radio91828 radio;
    final AudioItem item;

    TrackLoadRunnable2(Radio91828 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.loadTask = null;

        // Artist, album, year and stream status are all blanked so nothing carries over from an
        // earlier track.
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // Scroll position and flag are reset before showDialog so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
