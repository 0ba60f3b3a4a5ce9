/*
 * Flips the visibility of a Radio91848 activity's timeCurrentView on each run: it is shown when
 * startedFlag is true and hidden otherwise, then startedFlag is inverted for the next run. A null
 * view leaves both untouched.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class BlinkRunnable
    implements Runnable
{
    BlinkRunnable(Radio91848 activity)
    {
        this.activity = activity;
    }

    public final void run()
    {
        if (activity.timeCurrentView != null)
        {
            if (activity.startedFlag)
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            else
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            boolean wasSet = activity.startedFlag;
            boolean toggled = false;
            if (!wasSet)
                toggled = true;
            activity.startedFlag = toggled;
        }
    }

    final Radio91848 activity;
}
