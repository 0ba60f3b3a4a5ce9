package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Cancelling the loading dialog cancels the running lookup and clears the dialog state.
 */
final class CancelTaskDialogListener2 implements DialogInterface.OnCancelListener {

    final Radio91832 radio;

    CancelTaskDialogListener2(Radio91832 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.currentTask != null) {
            // Passing true interrupts the task's thread if it is running.
            radio.currentTask.cancel(true);
            Radio91832.updateTrackInfoDialog(radio);
            Radio91832.resetTrackInfoState(radio);
            radio.removeDialog(3);
        }
    }
}
