/*
 * Marks the Radio91842 track-info dialog as no longer showing when the user cancels it.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogCancelListener91842 implements DialogInterface.OnCancelListener {
    final Radio91842 radio;

    DialogCancelListener91842(Radio91842 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
