/*
 * Shows Radio91815's playback position from the service on each run, and posts itself again one
 * second later only while the service is playing, so the loop ends by itself when playback stops.
 * With a seek bar present, the bar and the time text are updated; without one, the play/pause
 * buttons and the time text are updated.
 */
package com.galrilio.muzicaortodoxa;

final class PlaybackProgressUpdater implements Runnable {
   final Radio91815 radio;

   PlaybackProgressUpdater(Radio91815 radio) {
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
               // A position of -1 is still passed to the seek bar; only the text falls back to
               // 0:00.
               this.radio.seekBar.setProgress(position);
               this.radio.setCurrentTimeText("0:00");
            }

            if(this.radio.audioService.isPlaying()) {
               this.radio.seekBar.postDelayed(this.radio.progressRunnable, 1000L);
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
               // This branch re-posts through currentTimeView, which is used here without a null
               // check.
               this.radio.currentTimeView.postDelayed(this.radio.progressRunnable, 1000L);
            }
         }
      }

   }
}
