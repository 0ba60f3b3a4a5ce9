/*
 * Receives fetched track info for one item, removes dialog 3, fills the radio's trackInfo fields
 * from the item and the result, and shows dialog 2. All fields are set before showDialog(2) is
 * called.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91825TrackInfoCallback implements TrackInfoListener {
    final Radio91825 radio;
    final AudioItem item;

    Radio91825TrackInfoCallback(Radio91825 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoFetchTask = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        // A null result leaves artist, album and year as empty strings, not null.
        if (info != null) {
            this.radio.trackInfoArtist = info.getArtist();
            this.radio.trackInfoAlbum = info.getAlbum();
            this.radio.trackInfoYear = info.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // On this path the shoutcast text is always emptied.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
