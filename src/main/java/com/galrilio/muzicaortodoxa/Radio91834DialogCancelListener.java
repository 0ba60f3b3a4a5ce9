/*
 * Clears Radio91834's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, so the screen stops treating the info as shown.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91834DialogCancelListener implements DialogInterface.OnCancelListener {
    final Radio91834 radio;
    
    Radio91834DialogCancelListener(Radio91834 param) {
        super();
        this.radio = param;
    }
    
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
