/*
 * Clears showingTrackInfo on a Radio91850 when the dialog is cancelled, undoing what
 * MetadataCallback2 and the other show callbacks set.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ResetFlagOnCancel2 implements DialogInterface.OnCancelListener {

    final Radio91850 activity;

    ResetFlagOnCancel2(Radio91850 radio) {
        super();
        activity = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
