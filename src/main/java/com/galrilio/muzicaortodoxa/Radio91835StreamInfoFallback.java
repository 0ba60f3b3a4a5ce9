/*
 * Runnable that shows an item's basic details when no track info arrives. It removes dialog 3,
 * clears trackInfoTask, takes the title and description from the item, blanks the artist, album,
 * year and Shoutcast text, scrolls to the top, and shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91835StreamInfoFallback implements Runnable {
    final AudioItem item;
    final Radio91835 radio;
    
    Radio91835StreamInfoFallback(Radio91835 param, AudioItem audioItem) {
        super();
        this.radio = param;
        this.item = audioItem;
    }
    
    @Override
    public void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        // Unlike the listener, the item is cleared before the fields are filled.
        this.radio.trackInfoItem = null;
        this.radio.trackTitle = this.item.getTitle();
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
