/*
 * On cancel, stops Radio91814's pending load task with interruption, clears the pending track and
 * task, and removes the loading dialog; with no task pending it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

// Keeps the loading dialog and async work in sync when cancelled.
final class CancelTaskDialogListener implements DialogInterface.OnCancelListener {
    final Radio91814 radio;

    CancelTaskDialogListener(Radio91814 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.pendingLoadTask != null) {
            radio.pendingLoadTask.cancel(true);
            radio.pendingTrackItem = null;
            radio.pendingLoadTask = null;
            radio.removeDialog(3);
        }
    }
}
