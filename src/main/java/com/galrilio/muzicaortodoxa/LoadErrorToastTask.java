/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class LoadErrorToastTask
        implements Runnable {

    final Radio91841 radio;

    LoadErrorToastTask(Radio91841 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        // Besides dismissing it, removeDialog drops the dialog's saved state.
        radio.removeDialog(3);

        Toast toast = Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
