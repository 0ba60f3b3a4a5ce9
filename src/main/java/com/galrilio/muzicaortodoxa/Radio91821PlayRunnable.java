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
        // Same display as the track info callback but with every metadata field empty.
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
