/*
 * Receives a track-info lookup result for the given item and opens dialog 2 with it. It removes
 * dialog 3, clears the pending task and fills the activity's track-info fields from the item and
 * the result, blanking artist, album and year when the result is null. It also resets the scroll
 * to the top, marks the info as showing and forgets the pending item.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91837TrackInfoCallback
implements TrackInfoListener {
    final Radio91837 radio;
    final AudioItem item;

    Radio91837TrackInfoCallback(Radio91837 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.getArtist();
            this.radio.trackInfoAlbum = trackInfo.getAlbum();
            this.radio.trackInfoYear = trackInfo.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
