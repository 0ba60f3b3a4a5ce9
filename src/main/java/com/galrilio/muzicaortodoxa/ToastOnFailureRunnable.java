/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched. Toast needs a
 * Looper thread, normally the UI thread.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class ToastOnFailureRunnable implements Runnable {
    final Radio91838 activity;

    ToastOnFailureRunnable(Radio91838 activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
