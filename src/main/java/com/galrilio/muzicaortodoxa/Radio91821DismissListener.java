package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Dialog button listener that clears the track info flag.
 */
final class Radio91821DismissListener implements DialogInterface.OnClickListener {
    final Radio91821 radio;

    Radio91821DismissListener(Radio91821 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button closes the info dialog, so the flag is cleared whichever was pressed.
        radio.showingTrackInfo = false;
    }
}
