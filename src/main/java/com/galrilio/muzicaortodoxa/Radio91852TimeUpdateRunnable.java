package com.galrilio.muzicaortodoxa;

/**
 * Updates Radio91852's seek bar and elapsed time from the service, and reposts itself every 1000 ms
 * only while the service is playing.
 */
final class Radio91852TimeUpdateRunnable implements Runnable {
    Radio91852TimeUpdateRunnable(Radio91852 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        // Without a service nothing is updated or reposted, so the loop stops.
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int i = radio.audioService.getPosition();
                // A position of -1 shows "0:00"; the seek bar still receives -1 as its progress.
                radio.seekBar.setProgress(i);
                if (i != -1)
                    radio.setTimeText(TimeFormatter.format(i));
                else
                    radio.setTimeText("0:00");
                // A paused or stopped service ends the loop; it restarts only when timeUpdater is
                // posted again from elsewhere.
                if (radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.timeUpdater, 1000L);
            } else {
                // Without a seek bar the buttons are refreshed and the current-time view carries
                // the repost instead.
                radio.updatePlayPauseButtons(radio.audioService.isPlaying());
                int i = radio.audioService.getPosition();
                if (i != -1)
                    radio.setTimeText(TimeFormatter.format(i));
                else
                    radio.setTimeText("0:00");
                // With neither a seek bar nor a current-time view, this runs once and does not
                // repost.
                if (radio.audioService.isPlaying() && radio.currentTimeView != null)
                    radio.currentTimeView.postDelayed(radio.timeUpdater, 1000L);
            }
        }
    }

    final Radio91852 radio;
}
