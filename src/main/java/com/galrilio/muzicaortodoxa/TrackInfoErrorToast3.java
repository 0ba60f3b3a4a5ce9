/*
 * Closes Radio91839's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class TrackInfoErrorToast3 implements Runnable {
    final Radio91839 radio;

    TrackInfoErrorToast3(Radio91839 radio) {
        this.radio = radio;
    }

    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
