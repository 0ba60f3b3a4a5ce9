/*
 * Shows the player's position once, as the time text and on the seek bar when there is one. While
 * the player is playing it reposts itself every second.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdateRunnable6 implements Runnable {
    final Radio91838 activity;

    ProgressUpdateRunnable6(Radio91838 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // A position of -1 shows "0:00" instead of a formatted time; the seek bar still
                // gets -1.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormatter.format(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setTimeText("0:00");
                }
                // Reposted only while playing, so a pause ends the one-second cycle until
                // something posts it again.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
                }
            } else {
                // Without a seek bar the play/pause buttons are refreshed on every tick too.
                activity.updatePlayPauseButtons(activity.audioService.isPlaying());
                int position = activity.audioService.getPosition();
                if (position != -1) {
                    activity.setTimeText(TimeFormatter.format(position));
                } else {
                    activity.setTimeText("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // Posted through timeCurrentView, which must not be null on this path.
                    activity.timeCurrentView.postDelayed(activity.progressUpdater, 1000L);
                }
            }
        }
    }
}
