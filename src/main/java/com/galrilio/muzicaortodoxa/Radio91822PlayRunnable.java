package com.galrilio.muzicaortodoxa;

/**
 * Shows the track info dialog without extra metadata.
 */
final class Radio91822PlayRunnable implements Runnable {
    final Radio91822 radio;
    final AudioItem item;

    Radio91822PlayRunnable(Radio91822 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only title and description, all metadata blank.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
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
