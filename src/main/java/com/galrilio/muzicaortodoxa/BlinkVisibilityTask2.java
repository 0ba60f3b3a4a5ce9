package com.galrilio.muzicaortodoxa;

import android.view.View;

/**
 * Each run inverts unusedFlag and shows or hides the time view, so repeated posting makes it
 * blink.
 */
final class BlinkVisibilityTask2 implements Runnable {
   final Radio91816 radio;

   BlinkVisibilityTask2(Radio91816 radio) {
      this.radio = radio;
   }

   // Toggles the time view's visibility on each run so that it blinks.
   @Override
   public final void run() {
      if(this.radio.currentTimeView != null) {
         if(this.radio.unusedFlag) {
            // INVISIBLE hides the view but keeps its layout space.
            this.radio.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.radio.currentTimeView.setVisibility(View.INVISIBLE);
         }

         Radio91816 activity = this.radio;
         boolean visible = this.radio.unusedFlag;
         if(!visible) {
            visible = true;
         } else {
            visible = false;
         }

         activity.unusedFlag = visible;
      }

   }
}
