/*
 * Clears radio.showingTrackInfo when its dialog is cancelled, undoing the flag that the track-info
 * callbacks set before showDialog(2).
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91824CancelListener implements DialogInterface.OnCancelListener {
    final Radio91824 radio;

    Radio91824CancelListener(Radio91824 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
