/*
 * Scrolls the given ScrollView to x 0 and the activity's saved trackInfoScrollY, which the
 * track-info callbacks set to 0 before showing dialog 2.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollRunnable2
implements Runnable {
    final Radio91836 radio;
    final ScrollView scrollView;

    ScrollRunnable2(Radio91836 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
