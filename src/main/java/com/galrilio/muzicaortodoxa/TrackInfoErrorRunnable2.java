/*
 * Ends a failed track-info lookup on Radio91826 by removing dialog 3 and showing a long toast with
 * the unable_to_get_track_info string.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class TrackInfoErrorRunnable2
    implements Runnable
{

    final Radio91826 radio;

    TrackInfoErrorRunnable2(Radio91826 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
