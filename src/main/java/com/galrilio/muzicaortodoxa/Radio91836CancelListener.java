/*
 * Clears the activity's showingTrackInfo flag whenever a dialog it is set on is cancelled, for
 * example with the back key.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91836CancelListener
implements DialogInterface.OnCancelListener {
    final Radio91836 radio;

    Radio91836CancelListener(Radio91836 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
