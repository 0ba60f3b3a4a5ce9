package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Dialog button listener that clears the track info flag.
 */
final class Radio91822DismissListener implements DialogInterface.OnClickListener {
    final Radio91822 radio;

    Radio91822DismissListener(Radio91822 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button press on the info dialog clears the flag.
        radio.showingTrackInfo = false;
    }
}
