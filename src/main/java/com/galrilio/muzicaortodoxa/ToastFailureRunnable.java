package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

// Closes the loading dialog and reports that track info is unavailable.
final class ToastFailureRunnable implements Runnable {
    final Radio91814 radio;

    ToastFailureRunnable(Radio91814 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Removing the loading dialog keeps it from staying on screen behind the toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
