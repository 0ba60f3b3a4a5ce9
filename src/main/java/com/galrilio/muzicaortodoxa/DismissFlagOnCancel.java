/*
 * Cancelling the dialog, for example with the back key, sets Radio91815's showingTrackInfo flag
 * back to false.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DismissFlagOnCancel implements DialogInterface.OnCancelListener {
   final Radio91815 radio;

   DismissFlagOnCancel(Radio91815 radio) {
      this.radio = radio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.radio.showingTrackInfo = false;
   }
}
