/*
 * Clears the screen's showingTrackInfo flag when the attached dialog is cancelled.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {

    final Radio91832 radio;

    CancelDialogListener(Radio91832 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
