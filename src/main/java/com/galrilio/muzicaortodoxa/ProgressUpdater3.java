/*
 * Refreshes the playback position of Radio91826 and reposts itself every 1000 ms while audio is
 * playing. With a seek bar, it sets the bar and time text and posts on the seek bar. Without one,
 * it updates the play/pause buttons and time text and posts on timeCurrentView. Nothing happens
 * while audioService is null.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdater3
    implements Runnable
{
    final Radio91826 radio;

    ProgressUpdater3(Radio91826 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        if(radio.audioService != null)
            if(radio.seekBar != null)
            {
                int i = radio.audioService.getPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if(i != -1)
                {
                    radio.seekBar.setProgress(i);
                    radio.setTimeText(TimeFormatter.format(i));
                } else
                {
                    radio.seekBar.setProgress(i);
                    radio.setTimeText("0:00");
                }
                if(radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
            } else
            {
                radio.updatePlayPauseButtons(radio.audioService.isPlaying());
                int j = radio.audioService.getPosition();
                if(j != -1)
                    radio.setTimeText(TimeFormatter.format(j));
                else
                    radio.setTimeText("0:00");
                // Rescheduling stops once playback stops. This path needs timeCurrentView to be
                // non-null.
                if(radio.audioService.isPlaying())
                    radio.timeCurrentView.postDelayed(radio.progressRunnable, 1000L);
            }
    }
}
