/*
 * When its dialog is cancelled, cancels the running track-info task with interruption, clears the
 * pending item and the task, and removes dialog 3; with no task set it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91824TaskCancelListener implements DialogInterface.OnCancelListener {
    final Radio91824 radio;

    Radio91824TaskCancelListener(Radio91824 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.pendingTrackItem = null;
            this.radio.trackInfoTask = null;
            this.radio.removeDialog(3);
        }
    }
}
