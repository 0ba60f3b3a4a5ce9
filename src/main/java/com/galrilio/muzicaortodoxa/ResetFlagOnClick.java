/*
 * Clears showingTrackInfo on a Radio91849 when a dialog button is clicked; which is ignored, so
 * any button clears it.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ResetFlagOnClick implements DialogInterface.OnClickListener {

    final Radio91849 activity;

    ResetFlagOnClick(Radio91849 radio) {
        super();
        activity = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
