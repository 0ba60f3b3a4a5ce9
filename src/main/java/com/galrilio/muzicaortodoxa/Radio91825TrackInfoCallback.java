package com.galrilio.muzicaortodoxa;

/**
 * Fills the track info fields from a fetched TrackInfo and shows dialog 2 after dropping dialog 3.
 */
final class Radio91825TrackInfoCallback implements TrackInfoCallback2 {
    final Radio91825 radio;
    final AudioItem item;

    Radio91825TrackInfoCallback(Radio91825 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio91825.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and year blank.
        if (info != null) {
            this.radio.trackInfoArtist = info.getArtist();
            this.radio.trackInfoAlbum = info.getAlbum();
            this.radio.trackInfoYear = info.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDetail = this.item.getDescription();
        Radio91825.prepareTrackInfoDialog(this.radio);
        this.radio.showingTrackInfo = true;
        Radio91825.hideTrackInfo(this.radio);
        this.radio.showDialog(2);
    }
}
