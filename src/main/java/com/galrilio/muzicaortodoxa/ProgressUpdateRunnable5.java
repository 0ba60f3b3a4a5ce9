/*
 * Refreshes Radio91833's playback position once per second while the audio service plays. It
 * writes the position to the seek bar, when one exists, and as formatted time text. It then
 * reposts itself with a one-second delay through the seek bar or the time view, so the ticking
 * stops on its own once playback stops.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdateRunnable5
    implements Runnable
{

    ProgressUpdateRunnable5(Radio91833 radio)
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
            // A position of -1 shows 0:00 instead of a formatted time.
            if(j1 != -1)
            {
                radio.seekBar.setProgress(j1);
                radio.setCurrentTimeText(TimeFormatter.format(j1));
            } else
            {
                radio.seekBar.setProgress(j1);
                radio.setCurrentTimeText("0:00");
            }
            // Because the repost happens only while playing, a pause ends the loop until the
            // runnable is posted again.
            if(radio.audioService.isPlaying())
                radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
        } else
        {
            // Without a seek bar, the time view carries the repost, so it must not be null here
            // while playing.
            radio.updatePlayPauseButtons(radio.audioService.isPlaying());
            int i = radio.audioService.getPosition();
            if(i != -1)
            {
                radio.setCurrentTimeText(TimeFormatter.format(i));
            } else
            {
                radio.setCurrentTimeText("0:00");
            }
            if(radio.audioService.isPlaying())
                radio.timeCurrentView.postDelayed(radio.progressRunnable, 1000L);
        }
    }

    final Radio91833 radio;
}
