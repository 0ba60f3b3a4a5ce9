/*
 * Closes the loading dialog (3) and shows a long toast saying the track info could not be fetched.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class TrackInfoErrorRunnable4
    implements Runnable
{

    TrackInfoErrorRunnable4(Radio91833 radio)
    {
        this.radio = radio;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio91833 radio;
}
