/*
 * Each run shows Radio91845's time view when autoScroll is true and hides it when false, then
 * flips autoScroll, so repeated runs blink the view.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class ToggleVisibilityRunnable91845
    implements Runnable
{

    final Radio91845 activity;

    ToggleVisibilityRunnable91845(Radio91845 radio91845)
    {
        activity = radio91845;
    }

    @Override
    public final void run()
    {
        // A missing time view skips both the visibility change and the flag flip.
        if(activity.currentTimeView != null)
        {
            // INVISIBLE keeps the layout space, so nothing shifts.
            if(activity.autoScroll)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            Radio91845 radio91845 = activity;
            boolean flag = activity.autoScroll;
            boolean flag1 = false;
            if(!flag)
                flag1 = true;
            radio91845.autoScroll = flag1;
        }
    }
}
