/*
 * Clears showingTrackInfo on a Radio91850 when a dialog button is clicked; which is ignored, so
 * any button clears it.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ResetFlagOnClick2 implements DialogInterface.OnClickListener {

    final Radio91850 activity;

    ResetFlagOnClick2(Radio91850 radio) {
        super();
        activity = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
