/*
 * Closes dialog 3 and shows a long toast saying track info could not be loaded, for Radio91844.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class ShowTrackErrorRunnable
    implements Runnable
{

    final Radio91844 activity;

    ShowTrackErrorRunnable(Radio91844 radio91844)
    {
        activity = radio91844;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
