/*
 * Clears the activity's showingTrackInfo flag when a dialog is cancelled, for example with the
 * back key.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogCancelListener6
        implements DialogInterface.OnCancelListener {

    final Radio91841 radio;

    DialogCancelListener6(Radio91841 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
