package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog: the dialog is no longer shown.
 */
final class Radio91818TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio91818 activity;

    Radio91818TrackInfoCancelListener(Radio91818 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling must clear this flag, just as the OK button does.
        this.activity.showingTrackInfo = false;
    }
}
