/*
 * Each run reads the position from Radio91839's audio service and shows it on the seek bar and the
 * current time. With no seek bar it refreshes the play/pause buttons and the time instead. While
 * the service is playing it posts positionUpdateRunnable one second later, so updates stop once
 * playback stops.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdater4 implements Runnable {
    final Radio91839 radio;

    ProgressUpdater4(Radio91839 radio) {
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
                    this.radio.seekBar.postDelayed(this.radio.positionUpdateRunnable, 1000);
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
                    this.radio.timeCurrentView.postDelayed(this.radio.positionUpdateRunnable, 1000);
                }
            }
        }
    }
}
