/*
 * Cancelling the dialog clears Radio91840's showingTrackInfo flag, the same effect
 * DialogClickListenerAlt has on a click.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogCancelListenerAlt implements DialogInterface.OnCancelListener {
    final Radio91840 radio;

    DialogCancelListenerAlt(Radio91840 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
