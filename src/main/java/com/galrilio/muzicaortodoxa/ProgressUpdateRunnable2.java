/*
 * Refreshes Radio91820's position display from AudioService. While playback continues, it reposts
 * timeUpdater one second later, so the display ticks about once a second until playback stops.
 * With a seek bar, it moves the bar and the time text. Without one, it updates the play/pause
 * buttons and the time text.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdateRunnable2
    implements Runnable
{
    final Radio91820 activity;

    ProgressUpdateRunnable2(Radio91820 radio91820)
    {
        activity = radio91820;
    }

    @Override
    public final void run()
    {
        if(activity.audioService != null)
        {
            if(activity.seekBar != null)
            {
                int i = activity.audioService.getPosition();
                // A position of -1 shows as 0:00; the bar still receives -1, which ProgressBar
                // clamps to 0.
                if(i != -1)
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime(TimeFormatter.format(i));
                } else
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime("0:00");
                }
                // Reposting only while playing means a pause or stop ends the ticks, and something
                // else must post timeUpdater again to resume them.
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.timeUpdater, 1000L);
            } else
            {
                activity.updatePlayPauseButtons(activity.audioService.isPlaying());
                int j = activity.audioService.getPosition();
                if(j != -1)
                    activity.setCurrentTime(TimeFormatter.format(j));
                else
                    activity.setCurrentTime("0:00");
                if(activity.audioService.isPlaying())
                    activity.timeCurrentView.postDelayed(activity.timeUpdater, 1000L);
            }
        }
    }
}
