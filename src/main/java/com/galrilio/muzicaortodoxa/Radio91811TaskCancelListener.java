/*
 * When its dialog is cancelled, this stops the running trackLoadTask with interruption allowed,
 * clears the pending item and the task, and removes dialog 3. With no task it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91811TaskCancelListener implements DialogInterface.OnCancelListener {
    Radio91811TaskCancelListener(Radio91811 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        if (radio.trackLoadTask != null) {
            radio.trackLoadTask.cancel(true);
            radio.trackInfoItem = null;
            radio.trackLoadTask = null;
            radio.removeDialog(3);
        }
    }

    final Radio91811 radio;
}
