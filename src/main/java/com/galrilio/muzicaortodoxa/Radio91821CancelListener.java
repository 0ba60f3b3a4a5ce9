/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, so
 * the activity stops treating track info as shown.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Dialog cancel listener.
 */
final class Radio91821CancelListener implements DialogInterface.OnCancelListener {
    final Radio91821 radio;

    Radio91821CancelListener(Radio91821 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
