/*
 * When the dialog is cancelled, interrupts Radio91815's running track-info load, forgets the
 * pending item and the task, and removes dialog 3. With no task, it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTaskOnCancel implements DialogInterface.OnCancelListener {
   final Radio91815 radio;

   CancelTaskOnCancel(Radio91815 radio) {
      this.radio = radio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if(this.radio.trackInfoLoadTask != null) {
         this.radio.trackInfoLoadTask.cancel(true);
         this.radio.pendingTrackInfo = null;
         this.radio.trackInfoLoadTask = null;
         this.radio.removeDialog(3);
      }

   }
}
