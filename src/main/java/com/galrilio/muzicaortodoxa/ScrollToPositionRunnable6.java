/*
 * Scrolls the given ScrollView to x 0 and Radio91839's trackInfoScrollY, which is read when the
 * runnable runs, not when it is built.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToPositionRunnable6 implements Runnable {
    final Radio91839 radio;
    final ScrollView view;

    ScrollToPositionRunnable6(Radio91839 radio, ScrollView scrollView) {
        this.radio = radio;
        this.view = scrollView;
    }

    public final void run() {
        this.view.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
