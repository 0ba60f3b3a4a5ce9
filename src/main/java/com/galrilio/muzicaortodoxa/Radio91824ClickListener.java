/*
 * Clears radio.showingTrackInfo whenever any button of its dialog is clicked, ignoring the which
 * value, just as the cancel listener does.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91824ClickListener implements DialogInterface.OnClickListener {
    final Radio91824 radio;

    Radio91824ClickListener(Radio91824 radio) {
        this.radio = radio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }
}
