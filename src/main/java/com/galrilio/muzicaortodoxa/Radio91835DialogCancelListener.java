/*
 * Clears Radio91835's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, so the screen no longer treats the info as shown.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91835DialogCancelListener implements DialogInterface.OnCancelListener {
    final Radio91835 radio;
    
    Radio91835DialogCancelListener(Radio91835 param) {
        super();
        this.radio = param;
    }
    
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
