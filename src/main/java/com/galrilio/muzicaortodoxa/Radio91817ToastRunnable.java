/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class Radio91817ToastRunnable implements Runnable {
    final Radio91817 activity;

    Radio91817ToastRunnable(Radio91817 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        // Duration 1 equals Toast.LENGTH_LONG.
        Toast msg = Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                1);

        msg.show();
    }
}
