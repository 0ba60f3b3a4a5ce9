package com.galrilio.muzicaortodoxa;

/**
 * Shows track info without tags: just the item title and details, with state reset before the
 * fields are filled.
 */
final class TrackInfoRunnableAlt implements Runnable {
    final AudioItem item;
    final Radio91840 radio;

    TrackInfoRunnableAlt(Radio91840 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    public final void run() {
        this.radio.removeDialog(3);
        Radio91840.clearTrackInfo(this.radio);
        Radio91840.resetTrackInfoState(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoExtra = this.item.getDetails();
        Radio91840.showTrackInfo(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
