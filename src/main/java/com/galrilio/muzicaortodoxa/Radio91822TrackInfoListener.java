package com.galrilio.muzicaortodoxa;

/**
 * Track info callback for Radio91822.
 */
final class Radio91822TrackInfoListener implements TrackInfoCallback2 {
    final Radio91822 radio;
    final AudioItem item;

    Radio91822TrackInfoListener(Radio91822 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = item.getTitle();
        // A null info still opens dialog 2 with empty artist, album and year.
        if (info != null) {
            radio.artistName = info.getArtist();
            radio.albumName = info.getAlbum();
            radio.yearText = info.getYear();
        } else {
            radio.artistName = "";
            radio.albumName = "";
            radio.yearText = "";
        }
        radio.detailsText = "";
        radio.itemUrl = item.getUrl();
        radio.updateDetailsView();
        // Set before showing dialog 2; the cancel and dismiss listeners clear it.
        radio.showingTrackInfo = true;
        radio.resetLoadState();
        radio.showDialog(2);
    }
}
