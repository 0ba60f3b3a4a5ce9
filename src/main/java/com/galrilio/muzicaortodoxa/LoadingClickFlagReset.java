package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

// Resets the track info flag when the dialog button is clicked
final class LoadingClickFlagReset implements DialogInterface.OnClickListener {
    final Radio91827 radio;

    LoadingClickFlagReset(Radio91827 r) {
        radio = r;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button on the dialog clears the flag, whichever button it is.
        radio.showingTrackInfo = false;
    }
}
