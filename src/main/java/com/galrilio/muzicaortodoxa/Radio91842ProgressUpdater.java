/*
 * Refreshes the Radio91842 seek bar and elapsed-time label from the playback service, and re-posts
 * itself every 1000 ms while playback continues. With a seek bar, both bar and label are updated.
 * Without one, the play buttons and label are updated instead, and the loop is posted on
 * currentTimeView.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91842ProgressUpdater implements Runnable {
    final Radio91842 radio;

    Radio91842ProgressUpdater(Radio91842 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        // With no service bound there is no position to show and the loop stops.
        if (radio.audioService == null) return;
        if (radio.seekBar != null) {
            final int progress = radio.audioService.getPosition();
            // A position of -1 still goes to the bar, but the label shows "0:00" instead of a
            // formatted time.
            if (progress != -1) {
                radio.seekBar.setProgress(progress);
                radio.setCurrentTime(TimeFormatter.format(progress));
            } else {
                radio.seekBar.setProgress(progress);
                radio.setCurrentTime("0:00");
            }
            // Stopping or pausing ends the loop, because nothing is re-posted; it must be started
            // again from outside.
            if (radio.audioService.isPlaying()) {
                radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
            }
        } else {
            radio.updatePlayButtons(radio.audioService.isPlaying());
            final int progress = radio.audioService.getPosition();
            if (progress != -1) {
                radio.setCurrentTime(TimeFormatter.format(progress));
            } else {
                radio.setCurrentTime("0:00");
            }
            if (radio.audioService.isPlaying()) {
                radio.currentTimeView.postDelayed(radio.progressUpdater, 1000L);
            }
        }
    }
}
