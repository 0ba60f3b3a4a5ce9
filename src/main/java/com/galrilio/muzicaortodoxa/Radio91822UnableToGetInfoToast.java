/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * activity as the toast's context.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

/**
 * Toast for unable-to-get-info failure.
 */
final class Radio91822UnableToGetInfoToast implements Runnable {
    final Radio91822 radio;

    Radio91822UnableToGetInfoToast(Radio91822 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
