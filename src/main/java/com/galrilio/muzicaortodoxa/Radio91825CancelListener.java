/*
 * Clears radio.showingTrackInfo when its dialog is cancelled, undoing the flag that the track-info
 * callbacks set before showDialog(2).
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91825CancelListener implements DialogInterface.OnCancelListener {
    final Radio91825 radio;

    Radio91825CancelListener(Radio91825 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
