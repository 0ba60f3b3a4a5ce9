/*
 * On cancel of the attached dialog, stops the running task with interruption, forgets the pending
 * item and removes dialog 3; it does nothing when no task is set.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTaskDialogListener2 implements DialogInterface.OnCancelListener {

    final Radio91832 radio;

    CancelTaskDialogListener2(Radio91832 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.currentTask != null) {
            radio.currentTask.cancel(true);
            radio.pendingItem = null;
            radio.currentTask = null;
            radio.removeDialog(3);
        }
    }
}
