/*
 * Clears the activity's showingTrackInfo flag whenever a dialog it is set on is cancelled, for
 * example with the back key.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91837CancelListener
implements DialogInterface.OnCancelListener {
    final Radio91837 radio;

    Radio91837CancelListener(Radio91837 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
