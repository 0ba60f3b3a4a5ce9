/*
 * When the dialog is cancelled, for example with the back key, Radio91816's showingTrackInfo flag
 * is set back to false.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DismissFlagOnCancelTwo implements DialogInterface.OnCancelListener {
   final Radio91816 radio;

   DismissFlagOnCancelTwo(Radio91816 radio) {
      this.radio = radio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.radio.showingTrackInfo = false;
   }
}
