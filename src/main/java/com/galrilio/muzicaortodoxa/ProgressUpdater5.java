/*
 * Repeating tick that shows the playback position. It writes the position to the seek bar, if one
 * exists, and to the time text. It then reposts itself one second later for as long as the service
 * reports playing, so stopping playback ends the loop.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdater5
        implements Runnable {

    final Radio91841 radio;

    ProgressUpdater5(Radio91841 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int time = radio.audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (time != -1) {
                    radio.seekBar.setProgress(time);

                    String formatted = Radio91841.formatTime(time);
                    Radio91841.accessSetTimeText(radio, formatted);
                } else {
                    radio.seekBar.setProgress(time);

                    Radio91841.accessSetTimeText(radio, "0:00");
                }

                if (radio.audioService.isPlaying()) {
                    // The delay is 1000 ms, so the display updates about once a second.
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
                }
            } else {
                // Without a seek bar, each tick also refreshes the play buttons, and the time view
                // carries the repost.
                Radio91841.accessUpdatePlayButtons(radio, radio.audioService.isPlaying());

                int time = radio.audioService.getPosition();
                if (time != -1) {
                    String formatted = Radio91841.formatTime(time);
                    Radio91841.accessSetTimeText(radio, formatted);
                } else {
                    Radio91841.accessSetTimeText(radio, "0:00");
                }

                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000L);
                }
            }
        }
    }
}
