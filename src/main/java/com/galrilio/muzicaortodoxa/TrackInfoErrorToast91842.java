/*
 * Closes progress dialog 3 of Radio91842 and shows a long toast saying the track info could not be
 * fetched; it is packaged as a Runnable so it can be posted.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class TrackInfoErrorToast91842 implements Runnable {
    final Radio91842 radio;

    TrackInfoErrorToast91842(Radio91842 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
