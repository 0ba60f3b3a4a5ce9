/*
 * Receives looked-up TrackInfo for an AudioItem, fills Radio91815's track-info fields and then
 * shows dialog 2. Artist, album and year come from the info, or are blanked when the info is null.
 * The title and description always come from the item, the stream block is cleared, and scrolling
 * is reset after dialog 3 is removed and the load task is dropped.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoCallbackOne implements TrackInfoListener {
   final Radio91815 radio;
   final AudioItem item;

   TrackInfoCallbackOne(Radio91815 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.trackInfoLoadTask = null;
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
      this.radio.pendingTrackInfo = null;
      this.radio.showDialog(2);
   }
}
