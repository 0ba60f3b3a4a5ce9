/*
 * Handles cancellation of the track-info progress dialog: it stops any pending track-info task,
 * clears the task and its item, and removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class AbortTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio91838 activity;

    AbortTaskOnCancelListener(Radio91838 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            // cancel(true) may interrupt the background thread. The reference is dropped right
            // after, so a late result has no task to be tied to.
            activity.trackInfoTask.cancel(true);
            activity.trackInfoItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }
}
