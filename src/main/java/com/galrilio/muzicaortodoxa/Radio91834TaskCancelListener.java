/*
 * When its dialog is cancelled, stops any pending load task with interruption allowed, clears
 * trackInfoItem and the task reference, and removes dialog 3; with no pending task it does
 * nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91834TaskCancelListener implements DialogInterface.OnCancelListener {
    final Radio91834 radio;
    
    Radio91834TaskCancelListener(Radio91834 param) {
        super();
        this.radio = param;
    }
    
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if(this.radio.pendingLoadTask != null) {
            this.radio.pendingLoadTask.cancel(true);
            this.radio.trackInfoItem = null;
            this.radio.pendingLoadTask = null;
            this.radio.removeDialog(3);
        }
    }
}
