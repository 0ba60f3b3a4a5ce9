/*
 * Removes dialog 3 on Radio91819 and shows a long toast saying track info could not be fetched.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class LoadErrorToastRunnable implements Runnable
{
    final Radio91819 activity;

    LoadErrorToastRunnable(Radio91819 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Both calls touch the UI, so this runnable has to run on the main thread.
        activity.removeDialog(3);
        Toast.makeText(activity, com.galrilio.muzicaortodoxa.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
