/*
 * When its dialog is cancelled, cancels any running trackInfoTask with interruption allowed,
 * clears trackInfoItem and the task reference, and removes dialog 3; with no task it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91835TaskCancelListener implements DialogInterface.OnCancelListener {
    final Radio91835 radio;
    
    Radio91835TaskCancelListener(Radio91835 param) {
        super();
        this.radio = param;
    }
    
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if(this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.trackInfoItem = null;
            this.radio.trackInfoTask = null;
            this.radio.removeDialog(3);
        }
    }
}
