package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

// Scrolls the scroll view to the saved track info position
final class ScrollToPositionRunnable22 implements Runnable {
    final Radio91828 radio;
    final ScrollView scrollView;

    ScrollToPositionRunnable22(Radio91828 r, ScrollView sv) {
        radio = r;
        scrollView = sv;
    }

    @Override
    public final void run() {
        // The scroll is posted so it runs after layout has measured the content.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
