package com.galrilio.muzicaortodoxa;

final class PlaybackProgressRunnable
    implements Runnable
{

    final Radio91846 radio;

    PlaybackProgressRunnable(Radio91846 radio1)
    {
        radio = radio1;
    }

    /**
     * This reposts itself every second only while playing, so pause or stop ends the loop.
     */
    public final void run()
    {
        if (radio.audioService != null)
        {
            if (radio.seekBar != null)
            {
                int i = radio.audioService.getCurrentPosition();
                // A position of -1 still goes to the seek bar, but the text shows "0:00".
                if (i != -1)
                {
                    radio.seekBar.setProgress(i);
                    radio.setTimeText(Radio91846.formatTime(i));
                } else
                {
                    radio.seekBar.setProgress(i);
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.timeUpdater, 1000L);
            } else
            {
                Radio91846.traceState();
                int i = radio.audioService.getCurrentPosition();
                if (i != -1)
                    radio.setTimeText(Radio91846.formatTime(i));
                else
                    radio.setTimeText("0:00");
                // Here seekBar is null, so timeCurrentView must not be null when the service is
                // playing.
                if (radio.audioService.isPlaying())
                    radio.timeCurrentView.postDelayed(radio.timeUpdater, 1000L);
            }
        }
    }
}
