/*
 * Marks the Radio91843 track-info dialog as no longer showing when the user cancels it.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogCancelListener91843 implements DialogInterface.OnCancelListener {
    final Radio91843 radio;

    DialogCancelListener91843(Radio91843 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
