/*
 * Runnable that shows an item's basic details when no track info is available. It removes dialog
 * 3, drops the pending load task, takes the title and description from the item, blanks the
 * artist, album, year and Shoutcast text, resets the scroll to the top, and shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91834StreamInfoFallback implements Runnable {
    final AudioItem item;
    final Radio91834 radio;
    
    Radio91834StreamInfoFallback(Radio91834 param, AudioItem audioItem) {
        super();
        this.radio = param;
        this.item = audioItem;
    }
    
    @Override
    public void run() {
        this.radio.removeDialog(3);
        this.radio.pendingLoadTask = null;
        // Unlike the listener, the item is cleared before the fields are filled.
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
