/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message; trackInfoTask
 * and pendingItem are left as they are.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class UnableToGetInfoRunnable
    implements Runnable
{
    UnableToGetInfoRunnable(Radio91848 activity)
    {
        this.activity = activity;
    }

    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio91848 activity;
}
