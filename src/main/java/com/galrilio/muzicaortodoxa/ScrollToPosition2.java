/*
 * Scrolls the given ScrollView to the offset kept in trackInfoScrollY of a Radio91850, reading it
 * at run time rather than construction so the latest value is used.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToPosition2 implements Runnable {

    final Radio91850 activity;
    final ScrollView scrollView;

    ScrollToPosition2(Radio91850 radio, ScrollView scroll) {
        super();
        activity = radio;
        scrollView = scroll;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
