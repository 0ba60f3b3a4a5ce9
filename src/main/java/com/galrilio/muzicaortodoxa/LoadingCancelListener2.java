/*
 * Cancels the activity's running load task when the loading dialog is cancelled, clears the
 * pending track info item and removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

// Cancel listener for canceling the background load task
final class LoadingCancelListener2 implements DialogInterface.OnCancelListener {
    final Radio91828 radio;

    LoadingCancelListener2(Radio91828 r) {
        radio = r;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when loadTask is already null, for example after the result callback has
        // cleared it.
        if (radio.loadTask != null) {
            radio.loadTask.cancel(true);
            radio.trackInfoItem = null;
            radio.loadTask = null;
            radio.removeDialog(3);
        }
    }
}
