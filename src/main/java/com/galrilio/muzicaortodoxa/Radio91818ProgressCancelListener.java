/*
 * Cancel handler for progress dialog 3: it stops the activity's running track info loader, drops
 * the pending item and the loader, and removes the dialog.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog stops the running track info task.
 */
final class Radio91818ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Radio91818 activity;

    Radio91818ProgressCancelListener(Radio91818 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing once the loader has finished or has already been cleared.
        if (this.activity.trackInfoLoader != null) {
            this.activity.trackInfoLoader.cancel(true);
            this.activity.trackInfoItem = null;
            this.activity.trackInfoLoader = null;
            this.activity.removeDialog(3);
        }
    }
}
