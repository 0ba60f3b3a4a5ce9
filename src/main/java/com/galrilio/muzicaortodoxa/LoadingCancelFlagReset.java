package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

// Resets the track info flag when the dialog is cancelled
final class LoadingCancelFlagReset implements DialogInterface.OnCancelListener {
    final Radio91827 radio;

    LoadingCancelFlagReset(Radio91827 r) {
        radio = r;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog clears the flag so it no longer counts as shown.
        radio.showingTrackInfo = false;
    }
}
