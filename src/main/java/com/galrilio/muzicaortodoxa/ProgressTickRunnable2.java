/*
 * Runs one progress tick for the activity, putting the service's position on the seek bar or
 * refreshing the play and pause buttons, setting the current time text, and posting
 * progressRunnable again after 1000 ms while playback continues.
 */
package com.galrilio.muzicaortodoxa;

// Updates the playback position and the time text, repeating every second while playing
final class ProgressTickRunnable2 implements Runnable {
    final Radio91828 radio;

    ProgressTickRunnable2(Radio91828 r) {
        radio = r;
    }

    @Override
    public final void run() {
        // With no service bound the tick ends and no next tick is posted.
        if (radio.audioService == null) {
            return;
        }

        if (radio.seekBar != null) {
            // The value comes from getPosition; -1 has no position and is written as "0:00"
            // instead of formatted.
            int duration = radio.audioService.getPosition();

            if (duration != -1) {
                radio.seekBar.setProgress(duration);
                radio.setCurrentTime(TimeFormatter.format(duration));
            } else {
                radio.seekBar.setProgress(duration);
                radio.setCurrentTime("0:00");
            }

            // The delay gives about one update per second; once the service stops playing no next
            // tick is posted.
            if (radio.audioService.isPlaying()) {
                radio.seekBar.postDelayed(radio.progressRunnable, 1000);
            }
        } else {
            // This branch handles layouts without a seek bar, keeping the buttons in step every
            // tick.
            radio.updatePlayPauseButtons(radio.audioService.isPlaying());
            int duration = radio.audioService.getPosition();

            if (duration != -1) {
                radio.setCurrentTime(TimeFormatter.format(duration));
            } else {
                radio.setCurrentTime("0:00");
            }

            if (radio.audioService.isPlaying()) {
                // Needs currentTimeView to be non-null whenever the seek bar is missing and
                // playback is running.
                radio.currentTimeView.postDelayed(radio.progressRunnable, 1000);
            }
        }
    }
}
