/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable; trackLoadTask and
 * trackInfoItem are left unchanged.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class Radio91811TrackInfoErrorRunnable implements Runnable {
    Radio91811TrackInfoErrorRunnable(Radio91811 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio91811 radio;
}
