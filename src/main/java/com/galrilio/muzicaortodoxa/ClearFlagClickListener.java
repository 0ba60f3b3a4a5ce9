package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

// Clears the showingTrackInfo flag when the dialog button is clicked.
final class ClearFlagClickListener implements DialogInterface.OnClickListener {
    final Radio91814 radio;

    ClearFlagClickListener(Radio91814 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Keeps the flag false after the dialog button closes it.
        radio.showingTrackInfo = false;
    }
}
