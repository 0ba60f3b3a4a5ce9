package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Cancelling Radio91852's "getting track info" dialog cancels the running lookup and forgets it;
 * with no lookup running nothing is torn down.
 */
final class TrackInfoLoadCancelListener implements DialogInterface.OnCancelListener {
    TrackInfoLoadCancelListener(Radio91852 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        if (radio.trackInfoTask != null) {
            // A cancelled AsyncTask never calls onPostExecute, so the listener will not run; the
            // task, its item and the dialog must be cleared here.
            radio.trackInfoTask.cancel(true);
            radio.trackInfoItem = null;
            radio.trackInfoTask = null;
            radio.removeDialog(3);
        }
    }

    final Radio91852 radio;
}
