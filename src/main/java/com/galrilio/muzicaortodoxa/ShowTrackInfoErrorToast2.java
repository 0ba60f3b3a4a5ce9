/*
 * Removes dialog 3 of a Radio91850 and shows the unable_to_get_track_info string as a long toast.
 * It leaves the lookup task fields untouched.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class ShowTrackInfoErrorToast2 implements Runnable {

    final Radio91850 activity;

    ShowTrackInfoErrorToast2(Radio91850 radio) {
        super();
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
