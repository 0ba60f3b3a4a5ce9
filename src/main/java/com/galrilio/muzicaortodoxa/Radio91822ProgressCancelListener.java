/*
 * When the dialog it is attached to is cancelled, cancels the pending track info task with
 * interruption allowed, forgets its item and removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Progress dialog cancel listener.
 */
final class Radio91822ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Radio91822 radio;

    Radio91822ProgressCancelListener(Radio91822 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing if a callback has already cleared the task.
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.trackInfoItem = null;
            radio.trackInfoTask = null;
            radio.removeDialog(3);
        }
    }
}
