/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using Radio91835 as the context.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class Radio91835TrackErrorToast implements Runnable {
    final Radio91835 radio;
    
    Radio91835TrackErrorToast(Radio91835 param) {
        super();
        this.radio = param;
    }
    
    @Override
    public void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
