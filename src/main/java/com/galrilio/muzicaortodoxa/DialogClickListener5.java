/*
 * Any click on the dialog clears Radio91839's showingTrackInfo flag; the which argument is
 * ignored, so every button acts alike.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogClickListener5 implements android.content.DialogInterface.OnClickListener {
    final Radio91839 radio;

    DialogClickListener5(Radio91839 radio) {
        this.radio = radio;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        this.radio.showingTrackInfo = false;
    }
}
