/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string, using the
 * Radio91824 activity as the Context.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class Radio91824TrackErrorRunnable implements Runnable {
    final Radio91824 radio;

    Radio91824TrackErrorRunnable(Radio91824 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        // Dialog 3 goes first.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
