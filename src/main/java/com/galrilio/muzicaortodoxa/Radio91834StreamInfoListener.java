/*
 * Takes the track info delivered for an item and fills Radio91834's trackInfo fields before
 * showing dialog 2. Dialog 3 is removed and pendingLoadTask is cleared first. Title and
 * description always come from the item. Artist, album and year come from info, or become empty
 * strings when info is null. The Shoutcast text is blanked, the scroll is reset to 0, and
 * trackInfoItem is cleared just before the dialog opens.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91834StreamInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Radio91834 radio;
    
    Radio91834StreamInfoListener(Radio91834 param, AudioItem audioItem) {
        super();
        this.radio = param;
        this.item = audioItem;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.pendingLoadTask = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        if(info != null) {
            this.radio.trackInfoArtist = info.getArtist();
            this.radio.trackInfoAlbum = info.getAlbum();
            this.radio.trackInfoYear = info.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
