/*
 * Scrolls the given ScrollView to the activity's saved trackInfoScrollY, with x at 0. The offset
 * is read when run, not when constructed.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToPositionRunnable5 implements Runnable {
    final Radio91837 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable5(Radio91837 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
