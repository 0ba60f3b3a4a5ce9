/*
 * Any button click on the dialog clears Radio91816's showingTrackInfo flag, whichever button was
 * pressed.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ClearFlagOnClickTwo implements DialogInterface.OnClickListener {
   final Radio91816 radio;

   ClearFlagOnClickTwo(Radio91816 radio) {
      this.radio = radio;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.radio.showingTrackInfo = false;
   }
}
