/*
 * Refreshes the position display from the playback service and reposts positionUpdater one second
 * later while the service is playing. With a seek bar, it moves the bar and sets the time text.
 * Without one, it updates the play/pause buttons and the time text instead.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91837ProgressRunnable
implements Runnable {
    final Radio91837 radio;

    Radio91837ProgressRunnable(Radio91837 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (this.radio.audioService == null) {
            return;
        }
        if (this.radio.seekBar != null) {
            int position = this.radio.audioService.getPosition();
            // A position of -1 is shown as 0:00; the seek bar still receives -1, which ProgressBar
            // clamps to 0.
            if (position != -1) {
                this.radio.seekBar.setProgress(position);
                this.radio.setTimeText(TimeFormatter.format(position));
            } else {
                this.radio.seekBar.setProgress(position);
                this.radio.setTimeText("0:00");
            }
            if (!this.radio.audioService.isPlaying()) return;
            this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000L);
            return;
        }
        // This branch posts through timeCurrentView, so that view must be non-null whenever the
        // service is playing.
        this.radio.updatePlayPauseButtons(this.radio.audioService.isPlaying());
        int position = this.radio.audioService.getPosition();
        if (position != -1) {
            this.radio.setTimeText(TimeFormatter.format(position));
        } else {
            this.radio.setTimeText("0:00");
        }
        if (!this.radio.audioService.isPlaying()) return;
        this.radio.timeCurrentView.postDelayed(this.radio.positionUpdater, 1000L);
    }
}
