/*
 * Cancelling the dialog interrupts Radio91839's pending load task, clears the task and its track
 * item, and removes dialog 3; with no task pending it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
    final Radio91839 radio;

    CancelTrackInfoListener(Radio91839 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        if (this.radio.loadTask != null) {
            this.radio.loadTask.cancel(true);
            this.radio.trackInfoItem = null;
            this.radio.loadTask = null;
            this.radio.removeDialog(3);
        }
    }
}
