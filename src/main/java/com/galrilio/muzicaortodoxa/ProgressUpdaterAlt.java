/*
 * Each run reads the position from Radio91840's audio service and shows it on the seek bar and the
 * current time. With no seek bar it refreshes the play/pause buttons and the time instead. While
 * the service is playing it posts progressRunnable one second later, so updates stop once playback
 * stops.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdaterAlt implements Runnable {
    final Radio91840 radio;

    ProgressUpdaterAlt(Radio91840 radio) {
        this.radio = radio;
    }

    public final void run() {
        // With no service bound nothing is shown and nothing is reposted.
        if (this.radio.audioService != null) {
            int progress;
            if (this.radio.seekBar != null) {
                progress = this.radio.audioService.getPosition();
                // A position of -1 is not formatted: the time reads 0:00, while the seek bar is
                // still set to -1.
                if (progress != -1) {
                    this.radio.seekBar.setProgress(progress);
                    this.radio.setCurrentTime(TimeFormatter.format(progress));
                } else {
                    this.radio.seekBar.setProgress(progress);
                    this.radio.setCurrentTime("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.progressRunnable, 1000);
                }
            } else {
                this.radio.updatePlayPauseButtons(this.radio.audioService.isPlaying());
                progress = this.radio.audioService.getPosition();
                if (progress != -1) {
                    this.radio.setCurrentTime(TimeFormatter.format(progress));
                } else {
                    this.radio.setCurrentTime("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.currentTimeText.postDelayed(this.radio.progressRunnable, 1000);
                }
            }
        }
    }
}
