/*
 * Clears showingTrackInfo on a Radio91849 when the dialog is cancelled, undoing what
 * MetadataCallback and ShowTrackInfoRunnable2 set.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ResetFlagOnCancel implements DialogInterface.OnCancelListener {

    final Radio91849 activity;

    ResetFlagOnCancel(Radio91849 radio) {
        super();
        activity = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
