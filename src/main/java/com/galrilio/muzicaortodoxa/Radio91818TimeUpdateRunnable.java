package com.galrilio.muzicaortodoxa;

/**
 * Shows the service's position on the seek bar and as the elapsed time, and runs again a second
 * later while the service plays.
 */
final class Radio91818TimeUpdateRunnable implements Runnable {
    final Radio91818 activity;

    Radio91818TimeUpdateRunnable(Radio91818 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            int position = this.activity.audioService.getPosition();
            if (this.activity.seekBar != null) {
                this.activity.seekBar.setProgress(position);
            } else {
                // Without a seek bar, each update refreshes the play and pause buttons instead.
                this.activity.updatePlayPauseButtons(this.activity.audioService.isPlaying());
            }
            // -1 means no position is known, which shows as 0:00.
            if (position != -1) {
                this.activity.setTimeText(TimeFormatter.format(position));
            } else {
                this.activity.setTimeText("0:00");
            }
            // The loop stops by itself once the service stops playing or the time view is gone.
            if (this.activity.audioService.isPlaying() && this.activity.timeCurrentView != null) {
                this.activity.timeCurrentView.postDelayed(this.activity.timeUpdater, 1000L);
            }
        }
    }
}
