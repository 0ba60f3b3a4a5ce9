package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Cancelling Radio91851's "getting track info" dialog cancels the running lookup and forgets it;
 * with no lookup running nothing is torn down.
 */
final class Radio91851ProgressCancelListener implements DialogInterface.OnCancelListener {
    Radio91851ProgressCancelListener(Radio91851 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        if (radio.infoTask != null) {
            radio.infoTask.cancel(true);
            radio.gettingTrackInfo = null;
            radio.infoTask = null;
            // removeDialog destroys dialog 3, so the next showDialog(3) builds a new one.
            radio.removeDialog(3);
        }
    }

    final Radio91851 radio;
}
