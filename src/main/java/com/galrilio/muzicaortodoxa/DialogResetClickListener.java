package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

// Clears the track info flag when the dialog button is clicked.
final class DialogResetClickListener implements DialogInterface.OnClickListener {
    final Radio91812 radio;

    DialogResetClickListener(Radio91812 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cleared so the activity treats the track info dialog as dismissed once its button is
        // pressed.
        radio.showingTrackInfo = false;
    }
}
