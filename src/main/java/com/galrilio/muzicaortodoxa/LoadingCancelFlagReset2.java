/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class LoadingCancelFlagReset2 implements DialogInterface.OnCancelListener {
    final Radio91828 radio;

    LoadingCancelFlagReset2(Radio91828 r) {
        radio = r;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Clearing the flag keeps the dialog from being treated as still open after a back press.
        radio.showingTrackInfo = false;
    }
}
