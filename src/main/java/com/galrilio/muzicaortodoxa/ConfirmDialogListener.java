/*
 * Clears showingTrackInfo whenever any button of the attached dialog is pressed; which button it
 * was is ignored.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {

    final Radio91832 radio;

    ConfirmDialogListener(Radio91832 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
