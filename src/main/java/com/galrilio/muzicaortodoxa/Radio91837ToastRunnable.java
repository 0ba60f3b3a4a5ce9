/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * activity as the toast's context.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class Radio91837ToastRunnable
implements Runnable {
    final Radio91837 radio;

    Radio91837ToastRunnable(Radio91837 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
