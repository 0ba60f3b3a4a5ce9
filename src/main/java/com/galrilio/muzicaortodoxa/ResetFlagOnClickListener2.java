/*
 * Clears the activity's showingTrackInfo flag when the dialog button it is attached to is clicked.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ResetFlagOnClickListener2 implements DialogInterface.OnClickListener {
    final Radio91838 activity;

    ResetFlagOnClickListener2(Radio91838 activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
