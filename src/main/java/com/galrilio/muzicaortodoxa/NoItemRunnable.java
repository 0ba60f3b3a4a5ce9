package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

/**
 * Closes Radio91818's "getting track info" dialog and says that no track info can be had.
 */
final class NoItemRunnable implements Runnable {
    final Radio91818 activity;

    NoItemRunnable(Radio91818 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Same steps as MissingTrackInfoRunnable: removing dialog 3 means the next showDialog(3)
        // builds it again.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
