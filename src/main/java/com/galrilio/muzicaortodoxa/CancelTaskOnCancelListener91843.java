/*
 * Cancels the pending track-info lookup of Radio91843 when its dialog is cancelled. It drops the
 * task and the item it was for, then removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener91843 implements DialogInterface.OnCancelListener {
    final Radio91843 radio;

    CancelTaskOnCancelListener91843(Radio91843 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Acts only while a task exists; both fields are nulled so a later request starts fresh.
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.trackInfoItem = null;
            radio.trackInfoTask = null;
            radio.removeDialog(3);
        }
    }
}
