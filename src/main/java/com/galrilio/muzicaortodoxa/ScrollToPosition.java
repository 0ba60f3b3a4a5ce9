/*
 * Scrolls the given ScrollView to the offset kept in trackInfoScrollY of a Radio91849, reading it
 * at run time rather than construction so the latest value is used.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToPosition implements Runnable {

    final Radio91849 activity;
    final ScrollView scrollView;

    ScrollToPosition(Radio91849 radio, ScrollView scroll) {
        super();
        activity = radio;
        scrollView = scroll;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
