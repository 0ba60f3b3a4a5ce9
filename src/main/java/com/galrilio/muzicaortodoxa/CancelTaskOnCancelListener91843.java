package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Cancelling dialog 3 stops a running lookup, interrupting it if needed, then resets the track
 * info.
 */
final class CancelTaskOnCancelListener91843 implements DialogInterface.OnCancelListener {
    final Radio91843 radio;

    CancelTaskOnCancelListener91843(Radio91843 activity) {
        radio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task there is nothing to stop or reset.
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            Radio91843.updateTrackInfoState(radio);
            Radio91843.clearTrackInfo(radio);
            radio.removeDialog(3);
        }
    }
}
