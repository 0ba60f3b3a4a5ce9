/*
 * Shows the player's current position once and, while the player is playing, posts the activity's
 * progressUpdater again after 1000 ms, so the tick ends by itself when playback stops. With a seek
 * bar it updates the bar and time text; without one it also refreshes the play buttons and posts
 * through timeCurrent.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Progress ticker runnable.
 */
final class Radio91821ProgressUpdater implements Runnable {
    final Radio91821 radio;

    Radio91821ProgressUpdater(Radio91821 radio) {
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
                radio.setTimeCurrent(TimeFormatter.format(progress));
            } else {
                radio.seekBar.setProgress(progress);
                radio.setTimeCurrent("0:00");
            }
            if (radio.audioService.isPlaying()) {
                radio.seekBar.postDelayed(radio.progressUpdater, 1000);
            }
            return;
        }
        // With no progress bar, timeCurrent carries the ticker instead, so it must be non-null when
        // playing.
        radio.updatePlayButtons(radio.audioService.isPlaying());
        int position = radio.audioService.getPosition();
        if (position != -1) {
            radio.setTimeCurrent(TimeFormatter.format(position));
        } else {
            radio.setTimeCurrent("0:00");
        }
        if (radio.audioService.isPlaying()) {
            radio.timeCurrent.postDelayed(radio.progressUpdater, 1000);
        }
    }
}
