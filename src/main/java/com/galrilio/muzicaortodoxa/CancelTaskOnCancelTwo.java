package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Cancels a running info task together with its progress dialog.
 */
final class CancelTaskOnCancelTwo implements DialogInterface.OnCancelListener {
   final Radio91816 radio;

   CancelTaskOnCancelTwo(Radio91816 radio) {
      this.radio = radio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // Nothing happens when no task exists, and dialog 3 is then left open.
      if(this.radio.infoTask != null) {
         this.radio.infoTask.cancel(true);
         Radio91816.access$5000(this.radio);
         Radio91816.access$4200(this.radio);
         this.radio.removeDialog(3);
      }

   }
}
