/*
 * Reacts to the user cancelling a dialog by stopping the activity's pending load task and clearing
 * the state that belongs to that load.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTaskOnDismissListener implements DialogInterface.OnCancelListener {
    final Radio91817 activity;

    CancelTaskOnDismissListener(Radio91817 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no pending task nothing is touched, so a repeated cancel does nothing.
        if (this.activity.loadTask != null) {
            this.activity.loadTask.cancel(true);
            this.activity.trackInfoItem = null;
            this.activity.loadTask = null;

            this.activity.removeDialog(3);
        }
    }
}
