/*
 * Updates Radio91834's position display each second during playback: seek bar progress if the bar
 * exists, plus formatted time text. Reposting with a one-second delay through the seek bar or the
 * time view happens only while the service plays, so the loop ends when playback does.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdateRunnableAlt
    implements Runnable
{

    ProgressUpdateRunnableAlt(Radio91834 radio)
    {
        this.radio = radio;
    }

    public final void run()
    {
        if(radio.audioService == null)
            return;
        if(radio.seekBar != null)
        {
            int j1 = radio.audioService.getPosition();
            // A position of -1 shows 0:00 rather than a formatted time.
            if(j1 != -1)
            {
                radio.seekBar.setProgress(j1);
                radio.setTimeText(TimeFormatter.format(j1));
            } else
            {
                radio.seekBar.setProgress(j1);
                radio.setTimeText("0:00");
            }
            if(radio.audioService.isPlaying())
                radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
        } else
        {
            // The no-bar path reposts through the time view, which must exist while playing.
            radio.updatePlayPauseButtons(radio.audioService.isPlaying());
            int i = radio.audioService.getPosition();
            if(i != -1)
            {
                radio.setTimeText(TimeFormatter.format(i));
            } else
            {
                radio.setTimeText("0:00");
            }
            if(radio.audioService.isPlaying())
                radio.timeCurrentView.postDelayed(radio.progressRunnable, 1000L);
        }
    }

    final Radio91834 radio;
}
