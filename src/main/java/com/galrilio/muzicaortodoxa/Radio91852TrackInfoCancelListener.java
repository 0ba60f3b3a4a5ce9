package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Cancelling Radio91852's track info dialog clears the flag that marks it as shown.
 */
final class Radio91852TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    Radio91852TrackInfoCancelListener(Radio91852 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        // Cancel clears the same flag as the buttons, so every way out ends alike.
        radio.showingTrackInfo = false;
    }

    final Radio91852 radio;
}
