/*
 * Fills Radio91815's track-info fields from the AudioItem alone. It removes dialog 3, drops the
 * load task and the pending item, sets the title and description, blanks artist, album, year and
 * the stream block, resets scrolling, and then shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class ShowBasicTrackTask implements Runnable {
   final Radio91815 radio;
   final AudioItem item;

   ShowBasicTrackTask(Radio91815 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoLoadTask = null;
      this.radio.pendingTrackInfo = null;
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
