/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, reading that value when
 * it runs rather than when it is built.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

/**
 * Runnable to restore the scroll position.
 */
final class Radio91822ScrollRunnable implements Runnable {
    final Radio91822 radio;
    final ScrollView scrollView;

    Radio91822ScrollRunnable(Radio91822 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
