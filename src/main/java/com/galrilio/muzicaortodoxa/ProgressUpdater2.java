/*
 * Shows the player's current position for a Radio91849. It reposts itself every second while the
 * player is playing, so it stops on its own once playback pauses or ends.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdater2 implements Runnable {

    final Radio91849 owner;

    ProgressUpdater2(Radio91849 radio) {
        super();
        owner = radio;
    }

    @Override
    public final void run() {
        if (owner.audioService == null) {
            return;
        }

        // With a seek bar, both the bar and the time label follow the position. Without one, the
        // play/pause buttons are refreshed instead and only the label moves.
        if (owner.seekBar != null) {
            int current = owner.audioService.getPosition();
            // A position of -1 is shown as 0:00, although the bar still receives -1.
            if (current != -1) {
                owner.seekBar.setProgress(current);
                owner.setCurrentTimeText(TimeFormatter.format(current));
            } else {
                owner.seekBar.setProgress(current);
                owner.setCurrentTimeText("0:00");
            }

            if (owner.audioService.isPlaying()) {
                owner.seekBar.postDelayed(owner.timeUpdateRunnable, 1000);
            }
        } else {
            owner.updatePlayButtons(owner.audioService.isPlaying());

            int current = owner.audioService.getPosition();
            if (current != -1) {
                owner.setCurrentTimeText(TimeFormatter.format(current));
            } else {
                owner.setCurrentTimeText("0:00");
            }

            if (owner.audioService.isPlaying()) {
                owner.currentTimeView.postDelayed(owner.timeUpdateRunnable, 1000);
            }
        }
    }
}
