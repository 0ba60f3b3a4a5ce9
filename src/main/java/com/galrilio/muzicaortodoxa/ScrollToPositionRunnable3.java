package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

// Scrolls the scroll view to the saved track info position
final class ScrollToPositionRunnable3 implements Runnable {
    final Radio91827 radio;
    final ScrollView scrollView;

    ScrollToPositionRunnable3(Radio91827 r, ScrollView sv) {
        radio = r;
        scrollView = sv;
    }

    @Override
    public final void run() {
        // The scroll is posted to run after layout, since a scroll set before the content is
        // measured may not hold.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
