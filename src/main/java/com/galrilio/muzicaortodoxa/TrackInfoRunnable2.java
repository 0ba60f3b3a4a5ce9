package com.galrilio.muzicaortodoxa;

/**
 * Shows track info without tag data: only the item title and details are set.
 */
final class TrackInfoRunnable2 implements Runnable {
    final AudioItem item;
    final Radio91839 radio;

    TrackInfoRunnable2(Radio91839 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    public final void run() {
        this.radio.removeDialog(3);
        Radio91839.clearTrackInfo(this.radio);
        // Unlike the callback, state is reset here before the fields are filled rather than after
        // showing them.
        Radio91839.resetTrackInfoState(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoExtra = this.item.getDetails();
        Radio91839.showTrackInfo(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
