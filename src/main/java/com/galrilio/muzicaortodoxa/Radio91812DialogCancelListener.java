/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, such
 * as by Back, so that dialog no longer counts as showing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91812DialogCancelListener implements DialogInterface.OnCancelListener {
    Radio91812DialogCancelListener(Radio91812 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        radio.showingTrackInfo = false;
    }

    final Radio91812 radio;
}
