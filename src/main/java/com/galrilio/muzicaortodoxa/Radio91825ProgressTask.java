/*
 * Refreshes the time text from the playback service position and reposts itself every 1000 ms
 * while the service is playing. When a seek bar exists it also moves the bar. Without one it
 * updates the play/pause buttons instead and reposts on timeCurrentView.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91825ProgressTask implements Runnable {
    final Radio91825 radio;

    Radio91825ProgressTask(Radio91825 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (this.radio.audioService == null) {
            return;
        }
        int position;
        if (this.radio.seekBar != null) {
            position = this.radio.audioService.getPosition();
            // A position of -1 shows "0:00" as the time, but the bar is still given -1.
            if (position != -1) {
                this.radio.seekBar.setProgress(position);
                this.radio.setTimeText(TimeFormatter.format(position));
            } else {
                this.radio.seekBar.setProgress(position);
                this.radio.setTimeText("0:00");
            }
            // Once playback stops the task does not repost, which ends the loop; something else
            // must post positionUpdater again to resume.
            if (this.radio.audioService.isPlaying()) {
                this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000);
                return;
            }
            return;
        }
        this.radio.updatePlayPauseButtons(this.radio.audioService.isPlaying());
        position = this.radio.audioService.getPosition();
        if (position != -1) {
            this.radio.setTimeText(TimeFormatter.format(position));
        } else {
            this.radio.setTimeText("0:00");
        }
        if (this.radio.audioService.isPlaying()) {
            this.radio.timeCurrentView.postDelayed(this.radio.positionUpdater, 1000);
        }
    }
}
