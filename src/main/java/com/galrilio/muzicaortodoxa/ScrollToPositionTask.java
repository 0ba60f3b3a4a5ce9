/*
 * Scrolls the given ScrollView vertically to Radio91815's stored trackInfoScrollY, with x fixed at
 * 0.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
   final Radio91815 radio;
   final ScrollView scrollView;

   ScrollToPositionTask(Radio91815 radio, ScrollView scrollView) {
      this.radio = radio;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
   }
}
