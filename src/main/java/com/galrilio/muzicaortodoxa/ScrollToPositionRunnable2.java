/*
 * Scrolls the given view to the activity's saved vertical offset, reading trackInfoScrollY when it
 * runs rather than when it is built.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final ScrollView scrollView;
    final Radio91817 activity;

    ScrollToPositionRunnable2(Radio91817 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
