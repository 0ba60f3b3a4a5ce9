/*
 * Refreshes the playback position shown on a Radio91832 screen and reposts itself every second
 * while audio is playing.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdateRunnable4 implements Runnable {

    final Radio91832 radio;

    ProgressUpdateRunnable4(Radio91832 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no service there is no update and no repost, so the cycle ends.
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int pos = radio.audioService.getPosition();
                // A position of -1 is shown as 0:00 in the time text, while the seek bar is still
                // given -1.
                if (pos != -1) {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText(TimeFormatter.format(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText("0:00");
                }

                if (radio.audioService.isPlaying()) {
                    // The loop reposts only while playing, so pausing ends it, and it must be
                    // posted again from elsewhere to resume.
                    radio.seekBar.postDelayed(radio.positionRunnable, 1000L);
                }
            } else {
                // Without a seek bar the play buttons are resynced as well, and the repost goes
                // through the time label instead.
                radio.updatePlayButtons(radio.audioService.isPlaying());
                int pos = radio.audioService.getPosition();
                if (pos != -1) {
                    radio.setTimeText(TimeFormatter.format(pos));
                } else {
                    radio.setTimeText("0:00");
                }

                if (radio.audioService.isPlaying()) {
                    radio.timeCurrent.postDelayed(radio.positionRunnable, 1000L);
                }
            }
        }
    }
}
