/*
 * On cancel, stops Radio91812's sound load task with interruption, clears the pending track info
 * item and task, and removes the loading dialog; with no task pending it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

// Cancels the pending task and closes the loading dialog.
final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio91812 radio;

    CancelTaskOnCancelListener(Radio91812 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.soundLoadTask != null) {
            radio.soundLoadTask.cancel(true);
            radio.pendingTrackInfoItem = null;
            radio.soundLoadTask = null;
            radio.removeDialog(3);
        }
    }
}
