/*
 * Any click on the dialog clears Radio91840's showingTrackInfo flag; the button index is ignored,
 * so every button acts alike.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogClickListenerAlt implements android.content.DialogInterface.OnClickListener {
    final Radio91840 radio;

    DialogClickListenerAlt(Radio91840 radio) {
        this.radio = radio;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.radio.showingTrackInfo = false;
    }
}
