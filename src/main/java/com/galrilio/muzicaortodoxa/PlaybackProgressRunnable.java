/*
 * Refreshes the playback-time display from the audio service on each run, and posts
 * radio.timeUpdater again after 1000 ms while the service reports playing. With a seek bar present
 * it also moves the bar; without one it updates the play/pause buttons and posts on the time view
 * instead. Nothing happens when no audio service is set.
 */
package com.galrilio.muzicaortodoxa;

final class PlaybackProgressRunnable
    implements Runnable
{

    final Radio91846 radio;

    PlaybackProgressRunnable(Radio91846 radio1)
    {
        radio = radio1;
    }

    public final void run()
    {
        if (radio.audioService != null)
        {
            if (radio.seekBar != null)
            {
                int i = radio.audioService.getPosition();
                // A position of -1 is shown as 0:00 instead of being formatted, though the seek
                // bar still receives -1 as its progress.
                if (i != -1)
                {
                    radio.seekBar.setProgress(i);
                    radio.setCurrentTime(TimeFormatter.format(i));
                } else
                {
                    radio.seekBar.setProgress(i);
                    radio.setCurrentTime("0:00");
                }
                // Once the service stops or pauses, nothing posts the updater again, so the
                // refresh cycle ends.
                if (radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.timeUpdater, 1000L);
            } else
            {
                radio.updatePlayPauseButtons(radio.audioService.isPlaying());
                int i = radio.audioService.getPosition();
                if (i != -1)
                    radio.setCurrentTime(TimeFormatter.format(i));
                else
                    radio.setCurrentTime("0:00");
                if (radio.audioService.isPlaying())
                    radio.timeCurrentView.postDelayed(radio.timeUpdater, 1000L);
            }
        }
    }
}
