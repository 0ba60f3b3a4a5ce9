/*
 * Clears the activity's showingTrackInfo flag when the dialog button it is attached to is clicked.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DismissFlagOnClickListener implements DialogInterface.OnClickListener {
    final Radio91837 activity;

    DismissFlagOnClickListener(Radio91837 activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
