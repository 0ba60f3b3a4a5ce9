/*
 * Clears the activity's showingTrackInfo flag when any dialog button is clicked, whatever value
 * which has.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogClickListener6
        implements DialogInterface.OnClickListener {

    final Radio91841 radio;

    DialogClickListener6(Radio91841 activity) {
        radio = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
