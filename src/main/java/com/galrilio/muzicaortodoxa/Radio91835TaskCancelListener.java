package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Cancelling the loading dialog stops the pending lookup task and tidies up.
 */
final class Radio91835TaskCancelListener implements DialogInterface.OnCancelListener {
    final Radio91835 radio;
    
    Radio91835TaskCancelListener(Radio91835 param) {
        super();
        this.radio = param;
    }
    
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // With no pending task nothing is done, so a second cancel is harmless.
        if(this.radio.pendingLoadTask != null) {
            // true lets the running task be interrupted, not just skipped if not started.
            this.radio.pendingLoadTask.cancel(true);
            Radio91835.access$5000(this.radio);
            Radio91835.access$4200(this.radio);
            this.radio.removeDialog(3);
        }
    }
}
