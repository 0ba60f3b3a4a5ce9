package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio91811TrackInfoErrorRunnable implements Runnable {
    Radio91811TrackInfoErrorRunnable(Radio91811 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio91811 radio;
}
