/*
 * A click on any dialog button clears Radio91815's showingTrackInfo flag; the which argument is
 * ignored.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ClearFlagOnClick implements DialogInterface.OnClickListener {
   final Radio91815 radio;

   ClearFlagOnClick(Radio91815 radio) {
      this.radio = radio;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.radio.showingTrackInfo = false;
   }
}
