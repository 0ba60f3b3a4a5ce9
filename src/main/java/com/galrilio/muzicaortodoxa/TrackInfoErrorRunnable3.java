/*
 * Removes dialog 3 and shows a long toast that track info is unavailable; the task and
 * pending-item fields are left as they are.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable {

    final Radio91832 radio;

    TrackInfoErrorRunnable3(Radio91832 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
