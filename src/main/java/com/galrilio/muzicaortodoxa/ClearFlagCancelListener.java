package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

// Clears the showingTrackInfo flag when the dialog is cancelled.
final class ClearFlagCancelListener implements DialogInterface.OnCancelListener {
    final Radio91814 radio;

    ClearFlagCancelListener(Radio91814 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Clears the flag on back or outside-touch dismissal as well as on button click.
        radio.showingTrackInfo = false;
    }
}
