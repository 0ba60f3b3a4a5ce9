package com.galrilio.muzicaortodoxa;

/**
 * Fallback that shows the info dialog with only title and details when no track info can be
 * fetched.
 */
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
        Radio91834.access$4200(this.radio);
        // Unlike the listener, access$5000 runs before the fields are filled.
        Radio91834.access$5000(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoExtra = this.item.getDetails();
        Radio91834.access$4600(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
