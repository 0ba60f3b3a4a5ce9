/*
 * Shows the player's current position for a Radio91850. It reposts itself every second while the
 * player is playing, so it stops on its own once playback pauses or ends.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressTicker implements Runnable {

    final Radio91850 activity;

    ProgressTicker(Radio91850 radio) {
        super();
        activity = radio;
    }

    @Override
    public final void run() {
        if (activity.audioService == null) {
            return;
        }

        // With a seek bar, both the bar and the time label follow the position. Without one, the
        // play/pause buttons are refreshed instead and only the label moves.
        if (activity.seekBar != null) {
            int current = activity.audioService.getPosition();
            // A position of -1 is shown as 0:00, although the bar still receives -1.
            if (current != -1) {
                activity.seekBar.setProgress(current);
                activity.setTimeText(TimeFormatter.format(current));
            } else {
                activity.seekBar.setProgress(current);
                activity.setTimeText("0:00");
            }

            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.progressRunnable, 1000);
            }
        } else {
            activity.updatePlayPauseButtons(activity.audioService.isPlaying());

            int current = activity.audioService.getPosition();
            if (current != -1) {
                activity.setTimeText(TimeFormatter.format(current));
            } else {
                activity.setTimeText("0:00");
            }

            if (activity.audioService.isPlaying()) {
                activity.timeCurrentView.postDelayed(activity.progressRunnable, 1000);
            }
        }
    }
}
