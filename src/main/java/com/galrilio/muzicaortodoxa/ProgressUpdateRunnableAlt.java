package com.galrilio.muzicaortodoxa;

final class ProgressUpdateRunnableAlt
    implements Runnable
{

    ProgressUpdateRunnableAlt(Radio91834 radio)
    {
        this.radio = radio;
    }

    /**
     * Reposts itself every 1000 ms only while playing. A position of -1 shows "0:00".
     */
    public final void run()
    {
        if(radio.audioService == null)
            return;
        if(radio.progressBar != null)
        {
            int j1 = radio.audioService.getPosition();
            if(j1 != -1)
            {
                radio.progressBar.setProgress(j1);
                Radio91834.setTimeText(radio, Radio91834.formatTime(j1));
            } else
            {
                radio.progressBar.setProgress(j1);
                Radio91834.setTimeText(radio, "0:00");
            }
            if(radio.audioService.isPlaying())
                radio.progressBar.postDelayed(radio.progressUpdater, 1000L);
        } else
        {
            // The no-bar path reposts through blinkView, which must exist while playing.
            Radio91834.syncPlayerUi();
            int i = radio.audioService.getPosition();
            if(i != -1)
            {
                Radio91834.setTimeText(radio, Radio91834.formatTime(i));
            } else
            {
                Radio91834.setTimeText(radio, "0:00");
            }
            if(radio.audioService.isPlaying())
                radio.blinkView.postDelayed(radio.progressUpdater, 1000L);
        }
    }

    final Radio91834 radio;
}
