/*
 * Closes the loading dialog, clears the pending task and track, fills Radio91814's track info
 * fields with the item's title and description, leaving artist, album, year and stream stats
 * empty, resets the scroll to the top and shows the track info dialog.
 */
package com.galrilio.muzicaortodoxa;

// Shows the track info dialog with only the title and link.
final class ShowInfoRunnable implements Runnable {
    final Radio91814 radio;
    final AudioItem item;

    ShowInfoRunnable(Radio91814 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingLoadTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
