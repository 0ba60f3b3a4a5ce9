/*
 * Shows dialog 2 using only what the item carries, without fetching metadata. It removes dialog 3,
 * clears the task and pending item, takes the title and description from the item, blanks the
 * other info fields, resets the scroll offset and marks the info as showing.
 */
package com.galrilio.muzicaortodoxa;

final class ShowTrackInfoRunnable5 implements Runnable {

    final Radio91832 radio;

    final AudioItem item;

    ShowTrackInfoRunnable5(Radio91832 radio, AudioItem currentItem) {
        this.radio = radio;
        this.item = currentItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.currentTask = null;

        radio.pendingItem = null;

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
