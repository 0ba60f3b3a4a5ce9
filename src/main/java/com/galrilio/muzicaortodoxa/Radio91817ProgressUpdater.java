/*
 * Refreshes the playback position display once and, while the player is playing, reposts itself
 * every second through a view's message queue. With a seek bar present it moves the bar and the
 * time text; without one it updates the play/pause buttons and the text only. Nothing happens when
 * no player service is bound.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91817ProgressUpdater implements Runnable {
    final Radio91817 activity;

    Radio91817ProgressUpdater(Radio91817 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        String time;

        if (this.activity.audioService != null) {
            int pos;

            if (this.activity.seekBar != null) {
                pos = this.activity.audioService.getPosition();
                if (pos != -1) {
                    this.activity.seekBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                    this.activity.setTimeText(time);
                }
                else {
                    // A position of -1 is passed to the seek bar unchanged, while the text shows
                    // 0:00.
                    this.activity.seekBar.setProgress(pos);
                    time = "0:00";
                    this.activity.setTimeText(time);
                }

                if (this.activity.audioService.isPlaying()) {
                    // Posts the activity's progressUpdater; the chain ends once playback stops, so
                    // a later start has to post it again.
                    this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000L);
                }
            }
            else {
                this.activity.updatePlayPauseButtons(this.activity.audioService.isPlaying());

                pos = this.activity.audioService.getPosition();
                if (pos != -1) {
                    time = TimeFormatter.format(pos);
                    this.activity.setTimeText(time);
                }
                else {
                    time = "0:00";
                    this.activity.setTimeText(time);
                }

                if (this.activity.audioService.isPlaying()) {
                    this.activity.timeCurrentView.postDelayed(this.activity.progressUpdater, 1000L);
                }
            }
        }
    }
}
