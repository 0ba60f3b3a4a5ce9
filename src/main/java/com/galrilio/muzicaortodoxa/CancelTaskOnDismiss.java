/*
 * When the track-info dialog of a Radio91849 is cancelled, stops the running lookup and clears its
 * task and pending item, then removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTaskOnDismiss implements DialogInterface.OnCancelListener {

    final Radio91849 activity;

    CancelTaskOnDismiss(Radio91849 radio) {
        super();
        activity = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no lookup is running.
        if (activity.asyncTask != null) {
            activity.asyncTask.cancel(true);

            activity.gettingTrackInfo = null;
            activity.asyncTask = null;
            activity.removeDialog(3);
        }
    }
}
