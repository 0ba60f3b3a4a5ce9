/*
 * Cancels the in-flight track-info lookup when dialog 3 is cancelled by the user. It clears the
 * task and pending-track fields on Radio91842 and then removes that dialog.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener91842 implements DialogInterface.OnCancelListener {
    final Radio91842 radio;

    CancelTaskOnCancelListener91842(Radio91842 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task running, nothing is touched, so a repeat cancel is harmless.
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.pendingTrack = null;
            radio.trackInfoTask = null;
            radio.removeDialog(3);
        }
    }
}
