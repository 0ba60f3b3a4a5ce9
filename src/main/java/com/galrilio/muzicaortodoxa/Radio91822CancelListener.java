/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, so
 * track info is no longer treated as shown.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Dialog cancel listener.
 */
final class Radio91822CancelListener implements DialogInterface.OnCancelListener {
    final Radio91822 radio;

    Radio91822CancelListener(Radio91822 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
