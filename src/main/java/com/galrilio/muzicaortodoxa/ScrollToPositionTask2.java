/*
 * Scrolls the given ScrollView to the activity's saved scrollY, with the horizontal offset set to
 * 0.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToPositionTask2
        implements Runnable {

    final Radio91841 radio;
    final ScrollView scrollView;

    ScrollToPositionTask2(Radio91841 activity, ScrollView scroller) {
        radio = activity;
        scrollView = scroller;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.scrollY);
    }
}
