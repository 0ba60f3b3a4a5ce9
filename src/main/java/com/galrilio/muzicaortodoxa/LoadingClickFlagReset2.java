/*
 * Clears the activity's showingTrackInfo flag when a button on the dialog is clicked.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class LoadingClickFlagReset2 implements DialogInterface.OnClickListener {
    final Radio91828 radio;

    LoadingClickFlagReset2(Radio91828 r) {
        radio = r;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
