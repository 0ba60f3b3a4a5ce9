/*
 * Shows the player service's position on Radio91814's seek bar and time label, and reposts
 * progressUpdater one second later while the service is playing, so a pause or stop ends the loop.
 * Without a seek bar it also refreshes the play/pause buttons and posts on the time label.
 */
package com.galrilio.muzicaortodoxa;

// Refreshes the seek bar and time label once per second while playing.
final class ProgressUpdateRunnable implements Runnable {
    final Radio91814 radio;

    ProgressUpdateRunnable(Radio91814 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            // Without a seek bar only the time text is updated.
            if (radio.seekBar != null) {
                int currentPos = radio.audioService.getPosition();
                // A position of -1 shows 0:00; the seek bar is still given -1.
                if (currentPos != -1) {
                    radio.seekBar.setProgress(currentPos);
                    radio.setTimeText(TimeFormatter.format(currentPos));
                } else {
                    radio.seekBar.setProgress(currentPos);
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
                }
            } else {
                radio.updatePlayPauseButtons(radio.audioService.isPlaying());
                int currentPos = radio.audioService.getPosition();
                if (currentPos != -1) {
                    radio.setTimeText(TimeFormatter.format(currentPos));
                } else {
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // currentTimeView is dereferenced here unchecked, so it must be non-null
                    // whenever the seek bar is null.
                    radio.currentTimeView.postDelayed(radio.progressUpdater, 1000L);
                }
            }
        }
    }
}
