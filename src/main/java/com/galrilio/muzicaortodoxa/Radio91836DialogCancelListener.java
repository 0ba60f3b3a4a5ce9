/*
 * When the dialog it is set on is cancelled while a track-info lookup is pending, this cancels
 * that lookup with true, forgets which item it was for and removes dialog 3; with no pending
 * lookup it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91836DialogCancelListener
implements DialogInterface.OnCancelListener {
    final Radio91836 radio;

    Radio91836DialogCancelListener(Radio91836 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.radio.trackInfoTask == null) return;
        this.radio.trackInfoTask.cancel(true);
        this.radio.gettingTrackInfoFor = null;
        this.radio.trackInfoTask = null;
        this.radio.removeDialog(3);
    }
}
