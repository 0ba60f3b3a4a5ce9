/*
 * Shows the player's current position once and, while the player is playing, posts the activity's
 * progressUpdater again after 1000 ms, so the tick stops by itself when playback stops. It posts
 * through the seek bar when there is one, and through timeCurrentView otherwise.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Progress ticker runnable.
 */
final class Radio91822ProgressUpdater implements Runnable {
    final Radio91822 radio;

    Radio91822ProgressUpdater(Radio91822 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no bound player the tick ends without rescheduling.
        if (radio.audioService == null) {
            return;
        }
        if (radio.seekBar != null) {
            int progress = radio.audioService.getPosition();
            // A position of -1 is shown as 0:00, while the bar is still set to -1.
            if (progress != -1) {
                radio.seekBar.setProgress(progress);
                radio.setTimeText(TimeFormatter.format(progress));
            } else {
                radio.seekBar.setProgress(progress);
                radio.setTimeText("0:00");
            }
            if (radio.audioService.isPlaying()) {
                radio.seekBar.postDelayed(radio.progressUpdater, 1000);
            }
            return;
        }
        // Without a seek bar, timeCurrentView carries the ticker and must be non-null while
        // playing; only this branch refreshes the play and pause buttons on each tick.
        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        int position = radio.audioService.getPosition();
        if (position != -1) {
            radio.setTimeText(TimeFormatter.format(position));
        } else {
            radio.setTimeText("0:00");
        }
        if (radio.audioService.isPlaying()) {
            radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000);
        }
    }
}
