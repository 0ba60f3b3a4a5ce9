/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using
 * Radio91815 as the context.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
   final Radio91815 radio;

   TrackInfoErrorToast(Radio91815 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
