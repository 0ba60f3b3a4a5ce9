package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * The track info dialog's OK button: the dialog is no longer shown.
 */
final class Radio91818TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Radio91818 activity;

    Radio91818TrackInfoOkListener(Radio91818 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Closing by OK must clear this flag, just as cancelling does.
        this.activity.showingTrackInfo = false;
    }
}
