/*
 * Restores the scroll view to the saved vertical offset trackInfoScrollY; the horizontal offset is
 * always set to zero.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {

    final Radio91832 radio;
    final ScrollView scrollView;

    ScrollToRunnable(Radio91832 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
