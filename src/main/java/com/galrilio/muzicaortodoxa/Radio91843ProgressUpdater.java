/*
 * Refreshes the Radio91843 seek bar and elapsed-time label from the playback service once a second
 * while playing. With a seek bar, it moves the bar and label. Otherwise it updates the play
 * buttons and label and reschedules on the timeCurrent view.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91843ProgressUpdater implements Runnable {
    final Radio91843 radio;

    Radio91843ProgressUpdater(Radio91843 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        // An unbound service ends the update loop without touching the views.
        if (radio.audioService == null) return;
        if (radio.seekBar != null) {
            final int progress = radio.audioService.getPosition();
            // -1 is passed to the bar unchanged, but the label falls back to "0:00".
            if (progress != -1) {
                radio.seekBar.setProgress(progress);
                radio.setCurrentTime(TimeFormatter.format(progress));
            } else {
                radio.seekBar.setProgress(progress);
                radio.setCurrentTime("0:00");
            }
            // Rescheduling happens only while playing, so a pause or stop ends the loop until it
            // is started again.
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
                radio.timeCurrent.postDelayed(radio.progressUpdater, 1000L);
            }
        }
    }
}
