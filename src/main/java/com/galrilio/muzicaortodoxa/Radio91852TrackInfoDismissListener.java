package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Any button on Radio91852's track info dialog clears the flag that marks it as shown.
 */
final class Radio91852TrackInfoDismissListener implements DialogInterface.OnClickListener {
    Radio91852TrackInfoDismissListener(Radio91852 activity) {
        radio = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // The button index i is ignored, so all buttons behave the same.
        radio.showingTrackInfo = false;
    }

    final Radio91852 radio;
}
