package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

/**
 * Restores the scroll offset of Radio91851's track info; posted, so it runs once the view is laid
 * out.
 */
final class ScrollToBottomRunnable implements Runnable {
    ScrollToBottomRunnable(Radio91851 activity, ScrollView scrollview) {
        radio = activity;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        // X stays 0; only the vertical offset is restored, read at run time.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

    final Radio91851 radio;
    final ScrollView scrollView;
}
