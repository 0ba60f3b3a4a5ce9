/*
 * Cancelling the dialog interrupts Radio91840's pending info task, clears the task and its pending
 * track item, and removes dialog 3; with no task pending it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTrackInfoListenerAlt implements DialogInterface.OnCancelListener {
    final Radio91840 radio;

    CancelTrackInfoListenerAlt(Radio91840 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        if (this.radio.infoTask != null) {
            this.radio.infoTask.cancel(true);
            this.radio.pendingTrackInfoItem = null;
            this.radio.infoTask = null;
            this.radio.removeDialog(3);
        }
    }
}
