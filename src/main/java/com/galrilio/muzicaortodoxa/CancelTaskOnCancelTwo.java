/*
 * On dialog cancel, interrupts Radio91816's mTITask if one exists, clears pendingTrackInfo and the
 * task reference, and removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTaskOnCancelTwo implements DialogInterface.OnCancelListener {
   final Radio91816 radio;

   CancelTaskOnCancelTwo(Radio91816 radio) {
      this.radio = radio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if(this.radio.mTITask != null) {
         this.radio.mTITask.cancel(true);
         this.radio.pendingTrackInfo = null;
         this.radio.mTITask = null;
         this.radio.removeDialog(3);
      }

   }
}
