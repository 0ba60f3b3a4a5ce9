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
        // Shows dialog 2 with only title and url, all metadata blank.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.resetLoadState();
        radio.trackTitle = item.getTitle();
        radio.artistName = "";
        radio.albumName = "";
        radio.yearText = "";
        radio.detailsText = "";
        radio.itemUrl = item.getUrl();
        radio.updateDetailsView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
