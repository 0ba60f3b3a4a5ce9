package com.galrilio.muzicaortodoxa;

/**
 * Shows the service's position on the seek bar and as the elapsed time, and runs again a second
 * later while the service plays.
 */
final class Radio91819ProgressTicker implements Runnable
{
    final Radio91819 activity;

    Radio91819ProgressTicker(Radio91819 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        if (activity.audioService != null)
        {
            int position = activity.audioService.getPosition();
            if (activity.seekBar != null)
            {
                activity.seekBar.setProgress(position);
            }
            else
            {
                // Without a seek bar, each tick refreshes the play and pause buttons instead.
                activity.updatePlayPauseButtons(activity.audioService.isPlaying());
            }
            // A getPosition result of -1 means no position, which shows as 0:00.
            activity.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            // The ticker reposts itself only while the service plays and the time view exists.
            // Otherwise the loop stops until something posts it again.
            if (activity.audioService.isPlaying() && activity.timeCurrentView != null)
            {
                activity.timeCurrentView.postDelayed(activity.progressTicker, 1000L);
            }
        }
    }
}
