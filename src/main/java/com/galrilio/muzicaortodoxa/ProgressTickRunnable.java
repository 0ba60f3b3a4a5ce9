/*
 * Does one progress tick for the activity: reads the service's position, updates the seek bar or
 * the play and pause buttons, writes the time text, and posts the updater again after 1000 ms
 * while the service is still playing.
 */
package com.galrilio.muzicaortodoxa;

// Updates the playback position and the time text, repeating every second while playing
final class ProgressTickRunnable implements Runnable {
    final Radio91827 radio;

    ProgressTickRunnable(Radio91827 r) {
        radio = r;
    }

    @Override
    public final void run() {
        // Without a service there is nothing to read, and the tick chain stops.
        if (radio.audioService == null) {
            return;
        }

        if (radio.seekBar != null) {
            // duration holds getPosition, where -1 means no position; -1 is shown as "0:00".
            int duration = radio.audioService.getPosition();

            if (duration != -1) {
                radio.seekBar.setProgress(duration);
                radio.setTimeText(TimeFormatter.format(duration));
            } else {
                radio.seekBar.setProgress(duration);
                radio.setTimeText("0:00");
            }

            // Posting only while playing ends the chain on pause or stop, so something else has to
            // start the updater again.
            if (radio.audioService.isPlaying()) {
                radio.seekBar.postDelayed(radio.progressUpdater, 1000);
            }
        } else {
            // Without a seek bar the buttons are refreshed on every tick instead.
            radio.updatePlayPauseButtons(radio.audioService.isPlaying());
            int duration = radio.audioService.getPosition();

            if (duration != -1) {
                radio.setTimeText(TimeFormatter.format(duration));
            } else {
                radio.setTimeText("0:00");
            }

            if (radio.audioService.isPlaying()) {
                // Posted on currentTimeView, which must be non-null when there is no seek bar and
                // the service is playing.
                radio.currentTimeView.postDelayed(radio.progressUpdater, 1000);
            }
        }
    }
}
