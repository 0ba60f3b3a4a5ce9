/*
 * When the track-info dialog of a Radio91850 is cancelled, stops the running lookup and clears
 * trackInfoTask and trackInfoItem, then removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTaskOnDismiss2 implements DialogInterface.OnCancelListener {

    final Radio91850 activity;

    CancelTaskOnDismiss2(Radio91850 radio) {
        super();
        activity = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no lookup is running.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);

            activity.trackInfoItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }
}
