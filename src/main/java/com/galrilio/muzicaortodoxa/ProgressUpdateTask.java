/*
 * Updates Radio91816's position display from the playback service, and posts positionUpdater again
 * one second later only while the service reports playing, so the cycle ends when playback pauses
 * or stops. A seek bar, when present, also gets the position; otherwise the play/pause buttons are
 * refreshed.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdateTask implements Runnable {
   final Radio91816 radio;

   ProgressUpdateTask(Radio91816 radio) {
      this.radio = radio;
   }

   // Shows the playback position and re-posts itself every second while playing.
   @Override
   public final void run() {
      if(this.radio.audioService != null) {
         if(this.radio.seekBar != null) {
            int position = this.radio.audioService.getPosition();
            if(position != -1) {
               this.radio.seekBar.setProgress(position);
               this.radio.setCurrentTimeText(TimeFormatter.format(position));
            } else {
               // A position of -1 reaches the seek bar unchanged while the text shows 0:00.
               this.radio.seekBar.setProgress(position);
               this.radio.setCurrentTimeText("0:00");
            }

            if(this.radio.audioService.isPlaying()) {
               this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000L);
            }
         } else {
            this.radio.updatePlayPauseButtons(this.radio.audioService.isPlaying());
            int position = this.radio.audioService.getPosition();
            if(position != -1) {
               this.radio.setCurrentTimeText(TimeFormatter.format(position));
            } else {
               this.radio.setCurrentTimeText("0:00");
            }

            if(this.radio.audioService.isPlaying()) {
               // Both branches post on a view, so the next run happens on the UI thread;
               // currentTimeView is used here without a null check.
               this.radio.currentTimeView.postDelayed(this.radio.positionUpdater, 1000L);
            }
         }
      }

   }
}
