package com.galrilio.muzicaortodoxa;

final class ProgressUpdateRunnable5
    implements Runnable
{

    ProgressUpdateRunnable5(Radio91833 radio)
    {
        this.radio = radio;
    }

    /**
     * Refreshes the elapsed time once a second and reposts itself only while audio is playing, so
     * the loop stops on pause or stop.
     */
    public final void run()
    {
        if(radio.audioService == null)
            return;
        if(radio.progressBar != null)
        {
            int j1 = radio.audioService.getPosition();
            // A position of -1 means no position is known; the label then shows "0:00".
            if(j1 != -1)
            {
                radio.progressBar.setProgress(j1);
                Radio91833.setCurrentTimeText(radio, Radio91833.formatTime(j1));
            } else
            {
                radio.progressBar.setProgress(j1);
                Radio91833.setCurrentTimeText(radio, "0:00");
            }
            if(radio.audioService.isPlaying())
                radio.progressBar.postDelayed(radio.progressUpdater, 1000L);
        } else
        {
            // Without a progress bar, blinkView carries the repost, so it must not be null here
            // while playing.
            Radio91833.syncPlayerUi();
            int i = radio.audioService.getPosition();
            if(i != -1)
            {
                Radio91833.setCurrentTimeText(radio, Radio91833.formatTime(i));
            } else
            {
                Radio91833.setCurrentTimeText(radio, "0:00");
            }
            if(radio.audioService.isPlaying())
                radio.blinkView.postDelayed(radio.progressUpdater, 1000L);
        }
    }

    final Radio91833 radio;
}
