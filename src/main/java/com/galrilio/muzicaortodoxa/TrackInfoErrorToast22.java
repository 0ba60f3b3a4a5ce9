/*
 * Removes the loading dialog and shows a long toast saying the track info could not be read.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class TrackInfoErrorToast22 implements Runnable {
    final Radio91828 radio;

    TrackInfoErrorToast22(Radio91828 r) {
        radio = r;
    }

    @Override
    public final void run() {
        // Removing dialog 3 first keeps the spinner from staying up behind the toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
