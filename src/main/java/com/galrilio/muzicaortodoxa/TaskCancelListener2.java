/*
 * When its dialog is cancelled, cancels any running track-info task and clears the pending item,
 * the task and dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class TaskCancelListener2
        implements DialogInterface.OnCancelListener {

    final Radio91841 radio;

    TaskCancelListener2(Radio91841 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no task is pending.
        if (radio.trackInfoTask != null) {
            // Passing true lets AsyncTask interrupt the worker thread if it is already running.
            radio.trackInfoTask.cancel(true);

            Radio91841.clearTrackInfoItem(radio);
            Radio91841.clearTrackInfoTask(radio);
            radio.removeDialog(3);
        }
    }
}
