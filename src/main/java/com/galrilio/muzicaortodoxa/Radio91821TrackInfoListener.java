package com.galrilio.muzicaortodoxa;

/**
 * Track info callback for Radio91821.
 */
final class Radio91821TrackInfoListener implements TrackInfoCallback2 {
    final Radio91821 radio;
    final AudioItem item;

    Radio91821TrackInfoListener(Radio91821 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dismisses dialog 3 before showing dialog 2 with the loaded details.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = item.getTitle();
        // A null info still shows the dialog, with only the item title and empty artist, album and
        // year.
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
        // Set before showing so the dialog reflects that track info is on screen; cancel and
        // dismiss clear it.
        radio.showingTrackInfo = true;
        radio.resetLoadState();
        radio.showDialog(2);
    }
}
