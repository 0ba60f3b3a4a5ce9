/*
 * Blinks Radio91844's time view: each run sets it visible or invisible from pendingDialog, then
 * inverts that flag.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class ToggleVisibilityRunnable91844
    implements Runnable
{

    final Radio91844 activity;

    ToggleVisibilityRunnable91844(Radio91844 radio91844)
    {
        activity = radio91844;
    }

    @Override
    public final void run()
    {
        if(activity.currentTimeView != null)
        {
            // INVISIBLE keeps the layout space, so nothing shifts while it blinks.
            if(activity.pendingDialog)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            Radio91844 radio91844 = activity;
            boolean flag = activity.pendingDialog;
            boolean flag1 = false;
            if(!flag)
                flag1 = true;
            // The flag is inverted after use, so successive runs alternate; for example, true
            // shows the view now and hides it next time.
            radio91844.pendingDialog = flag1;
        }
    }
}
