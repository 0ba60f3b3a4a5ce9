/*
 * Clears the activity's showingTrackInfo flag when any button of its dialog is clicked, whatever
 * button index arrives, just as cancelling the dialog does.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91811DialogClickListener implements android.content.DialogInterface.OnClickListener {
    Radio91811DialogClickListener(Radio91811 activity) {
        radio = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        radio.showingTrackInfo = false;
    }

    final Radio91811 radio;
}
