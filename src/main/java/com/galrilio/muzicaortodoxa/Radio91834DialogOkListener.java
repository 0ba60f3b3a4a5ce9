/*
 * Clears Radio91834's showingTrackInfo flag when any button of its dialog is clicked; the button
 * index val is ignored.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91834DialogOkListener implements DialogInterface.OnClickListener {
    final Radio91834 radio;
    
    Radio91834DialogOkListener(Radio91834 param) {
        super();
        this.radio = param;
    }
    
    @Override
    public void onClick(DialogInterface dialogInterface, int val) {
        this.radio.showingTrackInfo = false;
    }
}
