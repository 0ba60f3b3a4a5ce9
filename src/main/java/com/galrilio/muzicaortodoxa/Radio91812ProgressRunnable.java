/*
 * Copies the playback position to the seek bar and the current-time text, then posts timeUpdater
 * again one second later while playback continues. When playback is not playing, nothing is
 * reposted. Without a seek bar, it also refreshes the play/pause buttons and posts on the time
 * view instead.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91812ProgressRunnable implements Runnable {
    Radio91812ProgressRunnable(Radio91812 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int i = radio.audioService.getPosition();
                // A position of -1 is shown as 0:00, but the seek bar is still given -1 as its
                // progress.
                if (i != -1) {
                    radio.seekBar.setProgress(i);
                    radio.setCurrentTime(TimeFormatter.format(i));
                } else {
                    radio.seekBar.setProgress(i);
                    radio.setCurrentTime("0:00");
                }
                if (radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.timeUpdater, 1000L);
            } else {
                radio.updatePlayPauseButtons(radio.audioService.isPlaying());
                int i = radio.audioService.getPosition();
                if (i != -1)
                    radio.setCurrentTime(TimeFormatter.format(i));
                else
                    radio.setCurrentTime("0:00");
                if (radio.audioService.isPlaying())
                    radio.currentTimeView.postDelayed(radio.timeUpdater, 1000L);
            }
        }
    }

    final Radio91812 radio;
}
