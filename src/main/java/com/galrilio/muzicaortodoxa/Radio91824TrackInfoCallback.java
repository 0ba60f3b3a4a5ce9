package com.galrilio.muzicaortodoxa;

/**
 * Fills the track info fields from a fetched TrackInfo and shows dialog 2 after dropping dialog 3.
 */
final class Radio91824TrackInfoCallback implements TrackInfoCallback2 {
    final Radio91824 radio;
    final AudioItem item;

    Radio91824TrackInfoCallback(Radio91824 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio91824.clearTrackInfo(this.radio);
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
        Radio91824.prepareTrackInfoDialog(this.radio);
        this.radio.showingTrackInfo = true;
        Radio91824.hideTrackInfo(this.radio);
        this.radio.showDialog(2);
    }
}
