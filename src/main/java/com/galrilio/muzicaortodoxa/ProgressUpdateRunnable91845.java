/*
 * Refreshes Radio91845's current-time text, and the seek bar when there is one, from the audio
 * service, and reposts itself every 1000 ms for as long as the service reports playing.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdateRunnable91845
    implements Runnable
{

    final Radio91845 activity;

    ProgressUpdateRunnable91845(Radio91845 radio91845)
    {
        activity = radio91845;
    }

    @Override
    public final void run()
    {
        int i;
        if(activity.audioService != null)
        {
            if(activity.seekBar != null)
            {
                i = activity.audioService.getPosition();
                // -1 is rendered as 0:00 while the bar still receives -1.
                if(i != -1)
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime(TimeFormatter.format(i));
                } else
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime("0:00");
                }
                // Nothing is posted once playback stops, which ends the loop.
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
            } else
            {
                // Without a seek bar, each tick also refreshes the play/pause buttons and posts
                // through currentTimeView.
                activity.updatePlayPauseButtons(activity.audioService.isPlaying());
                i = activity.audioService.getPosition();
                if(i != -1)
                    activity.setCurrentTime(TimeFormatter.format(i));
                else
                    activity.setCurrentTime("0:00");
                if(activity.audioService.isPlaying())
                    activity.currentTimeView.postDelayed(activity.positionUpdater, 1000L);
            }
        }
    }
}
