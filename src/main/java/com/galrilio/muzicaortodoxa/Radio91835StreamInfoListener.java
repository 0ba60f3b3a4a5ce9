/*
 * Takes the track info delivered for an item and fills Radio91835's track fields, then shows
 * dialog 2. Dialog 3 and trackInfoTask are cleared first. Title and description come from the
 * item. Artist, album and year come from info, or are blanked when info is null. The Shoutcast
 * text is emptied, the scroll is reset, and trackInfoItem is cleared before display.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91835StreamInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Radio91835 radio;
    
    Radio91835StreamInfoListener(Radio91835 param, AudioItem audioItem) {
        super();
        this.radio = param;
        this.item = audioItem;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackTitle = this.item.getTitle();
        if(info != null) {
            this.radio.trackArtist = info.getArtist();
            this.radio.trackAlbum = info.getAlbum();
            this.radio.trackYear = info.getYear();
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
