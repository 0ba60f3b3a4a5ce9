/*
 * Shows dialog 2 for an item without fetched info. It removes dialog 3, clears the pending task
 * and item, takes the title and description from the item, and blanks artist, album, year and
 * shoutcast.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91824TrackInfoRunnable implements Runnable {
    final Radio91824 radio;
    final AudioItem item;

    Radio91824TrackInfoRunnable(Radio91824 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        // The scroll offset is reset to 0, so the scroll runnable brings the info view back to the
        // top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
