/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, such
 * as by Back, so that dialog no longer counts as showing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91811DialogCancelListener implements DialogInterface.OnCancelListener {
    Radio91811DialogCancelListener(Radio91811 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        radio.showingTrackInfo = false;
    }

    final Radio91811 radio;
}
