/*
 * Clears showingTrackInfo on the activity when any button of the attached dialog is clicked; which
 * is ignored.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ResetFlagOnClickListener implements DialogInterface.OnClickListener {
    final Radio91817 activity;

    ResetFlagOnClickListener(Radio91817 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
