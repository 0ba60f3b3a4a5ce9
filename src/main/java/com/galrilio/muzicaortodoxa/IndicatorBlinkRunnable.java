/*
 * Flips the visibility of a Radio91849 activity's currentTimeView once per run: it is shown when
 * playerStarted is true and hidden otherwise, then playerStarted is inverted for the next run. A
 * null view stops both the visibility change and the flip.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class IndicatorBlinkRunnable
    implements Runnable
{

    IndicatorBlinkRunnable(Radio91849 activity)
    {
        this.activity = activity;
    }

    public final void run()
    {
        if (activity.currentTimeView != null)
        {
            if (activity.playerStarted)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            boolean wasSet = activity.playerStarted;
            boolean toggled = false;
            if (!wasSet)
                toggled = true;
            activity.playerStarted = toggled;
        }
    }

    final Radio91849 activity;
}
