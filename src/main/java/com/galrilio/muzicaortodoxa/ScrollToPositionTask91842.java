/*
 * Scrolls the given ScrollView of the Radio91842 track-info dialog vertically to the saved
 * trackInfoScrollY offset, with the horizontal offset fixed at 0.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToPositionTask91842 implements Runnable {
    final Radio91842 radio;
    final ScrollView view;

    ScrollToPositionTask91842(Radio91842 activity, ScrollView scrollView) {
        radio = activity;
        view = scrollView;
    }

    @Override
    public final void run() {
        view.scrollTo(0, radio.trackInfoScrollY);
    }
}
