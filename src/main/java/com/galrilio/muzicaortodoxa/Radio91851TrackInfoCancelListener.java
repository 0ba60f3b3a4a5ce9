package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Cancelling Radio91851's track info dialog clears the flag that marks it as shown.
 */
final class Radio91851TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    Radio91851TrackInfoCancelListener(Radio91851 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        // Cancel and every button clear the same flag, so any way out ends the shown state.
        radio.showingTrackInfo = false;
    }

    final Radio91851 radio;
}
