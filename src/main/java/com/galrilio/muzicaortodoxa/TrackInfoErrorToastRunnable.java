/*
 * Removes dialog 3 on Radio91820 and shows a long toast saying track info could not be fetched.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class TrackInfoErrorToastRunnable implements Runnable
{
    final Radio91820 activity;

    TrackInfoErrorToastRunnable(Radio91820 radio91820)
    {
        activity = radio91820;
    }

    @Override
    public final void run()
    {
        // Both calls touch the UI, so this runnable has to run on the main thread.
        activity.removeDialog(3);
        Toast.makeText(activity, com.galrilio.muzicaortodoxa.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
