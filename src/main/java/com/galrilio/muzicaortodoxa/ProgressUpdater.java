/*
 * Updates a Radio91848 activity's position display from the audio service, and while the service
 * is playing it posts activity.timeTickRunnable again after 1000 ms. With a seek bar, both the bar
 * and the time text move. Without one, the play buttons and the time text are refreshed. Nothing
 * runs when no service is bound.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdater
    implements Runnable
{
    ProgressUpdater(Radio91848 activity)
    {
        this.activity = activity;
    }

    public final void run()
    {
        if (activity.audioService != null)
        {
            if (activity.seekBar != null)
            {
                int position = activity.audioService.getPosition();
                // A position of -1 shows the text 0:00 instead of a formatted time.
                if (position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormatter.format(position));
                } else
                {
                    activity.seekBar.setProgress(position);
                    activity.setTimeText("0:00");
                }
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.timeTickRunnable, 1000L);
            } else
            {
                Radio91848 owner = activity;
                activity.updatePlayButtons(activity.audioService.isPlaying());
                int position = activity.audioService.getPosition();
                if (position != -1)
                    activity.setTimeText(TimeFormatter.format(position));
                else
                    activity.setTimeText("0:00");
                if (activity.audioService.isPlaying())
                    activity.timeCurrentView.postDelayed(activity.timeTickRunnable, 1000L);
            }
        }
    }

    final Radio91848 activity;
}
