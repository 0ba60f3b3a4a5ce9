/*
 * Cancelling the dialog clears Radio91839's showingTrackInfo flag, the same effect
 * DialogClickListener5 has on a click.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogCancelListener5 implements DialogInterface.OnCancelListener {
    final Radio91839 radio;

    DialogCancelListener5(Radio91839 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
