/*
 * Clears showingTrackInfo on the activity when the dialog this listener is attached to is
 * cancelled.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio91817 activity;

    ResetFlagOnCancelListener(Radio91817 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
