/*
 * Clears showingTrackInfo when any button of the dialog it is set on is pressed; the which
 * argument is ignored, so every button acts the same.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91836ClickListener
implements DialogInterface.OnClickListener {
    final Radio91836 radio;

    Radio91836ClickListener(Radio91836 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.radio.showingTrackInfo = false;
    }
}
