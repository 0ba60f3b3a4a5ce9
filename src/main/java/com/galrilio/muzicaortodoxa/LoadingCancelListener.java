/*
 * Cancels the running item load when the loading dialog is cancelled, then drops the pending item
 * and removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

// Cancel listener for canceling the background load task
final class LoadingCancelListener implements DialogInterface.OnCancelListener {
    final Radio91827 radio;

    LoadingCancelListener(Radio91827 r) {
        radio = r;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Without a running task the cancel does nothing, so the dialog is not removed twice after
        // a load has finished.
        if (radio.itemLoadTask != null) {
            radio.itemLoadTask.cancel(true);
            radio.pendingTrackItem = null;
            radio.itemLoadTask = null;
            radio.removeDialog(3);
        }
    }
}
