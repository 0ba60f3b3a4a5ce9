/*
 * Handles cancellation of the track-info progress dialog. If a task is pending, it cancels the
 * task, clears it and its item, and removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener2 implements DialogInterface.OnCancelListener {
    final Radio91837 activity;

    CancelTaskOnCancelListener2(Radio91837 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        if (activity.pendingTask != null) {
            // cancel(true) may interrupt the running lookup. Nulling the field right after means
            // later callbacks see no pending task.
            activity.pendingTask.cancel(true);
            activity.pendingTrackInfoItem = null;
            activity.pendingTask = null;
            activity.removeDialog(3);
        }
    }
}
