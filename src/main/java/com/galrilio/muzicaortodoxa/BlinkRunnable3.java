/*
 * Uses unusedFlag on Radio91820 to hold the blink phase between runs of the current-time view
 * toggle.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

/**
 * Toggles the current-time view between visible and invisible on every run, making it
 * blink.
 */
final class BlinkRunnable3
    implements Runnable
{
    final Radio91820 activity;

    BlinkRunnable3(Radio91820 radio91820)
    {
        activity = radio91820;
    }

    @Override
    public final void run()
    {
        // Does nothing until the time view exists.
        if(activity.timeCurrentView != null)
        {
            // When the flag is false the view is hidden and the flag is set to true; when it is
            // true the view is shown and the flag is set to false, so successive runs alternate.
            if(activity.unusedFlag)
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            else
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            Radio91820 radio91820 = activity;
            boolean flag;
            if(!activity.unusedFlag)
                flag = true;
            else
                flag = false;
            radio91820.unusedFlag = flag;
        }
    }
}
