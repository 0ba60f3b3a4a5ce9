package com.galrilio.muzicaortodoxa;

/**
 * Run by Radio91819's playback indicator timer while playback is paused: each run shows or hides
 * the elapsed time, so it blinks.
 */
final class PlaybackListener implements Runnable
{
    final Radio91819 activity;
    private boolean visible;

    PlaybackListener(Radio91819 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // With no view, the toggle is skipped and the blink phase stays where it was.
        if (activity.timeCurrentView != null)
        {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the view's space, so the
            // layout does not shift while it blinks.
            activity.timeCurrentView.setVisibility(visible ? 0 : 4);
            visible = !visible;
        }
    }
}
