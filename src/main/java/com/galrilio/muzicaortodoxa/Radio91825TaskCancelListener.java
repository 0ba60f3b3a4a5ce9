/*
 * When its dialog is cancelled, cancels the running fetch task with interruption, clears
 * trackInfoItem and the task, and removes dialog 3; with no task set it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91825TaskCancelListener implements DialogInterface.OnCancelListener {
    final Radio91825 radio;

    Radio91825TaskCancelListener(Radio91825 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.radio.trackInfoFetchTask != null) {
            this.radio.trackInfoFetchTask.cancel(true);
            this.radio.trackInfoItem = null;
            this.radio.trackInfoFetchTask = null;
            this.radio.removeDialog(3);
        }
    }
}
