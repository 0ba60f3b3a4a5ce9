package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

// Helper class for the error toast on track info loading failure
final class TrackInfoErrorToast2 implements Runnable {
    final Radio91827 radio;

    TrackInfoErrorToast2(Radio91827 r) {
        radio = r;
    }

    @Override
    public final void run() {
        // Remove the loading dialog since loading failed
        radio.removeDialog(3);
        // The loading dialog is removed before the toast, so it does not stay on screen after a
        // failure.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
