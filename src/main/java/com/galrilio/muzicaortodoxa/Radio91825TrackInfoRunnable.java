package com.galrilio.muzicaortodoxa;

/**
 * Shows dialog 2 with only the item's title and description, and every other field blank.
 */
final class Radio91825TrackInfoRunnable implements Runnable {
    final Radio91825 radio;
    final AudioItem item;

    Radio91825TrackInfoRunnable(Radio91825 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Radio91825.clearTrackInfo(this.radio);
        Radio91825.hideTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDetail = this.item.getDescription();
        Radio91825.prepareTrackInfoDialog(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
