/*
 * Removes dialog 3 from Radio91845 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class TrackInfoErrorToastRunnable2 implements Runnable
{

    final Radio91845 radio;

    TrackInfoErrorToastRunnable2(Radio91845 radio1)
    {
        radio = radio1;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
