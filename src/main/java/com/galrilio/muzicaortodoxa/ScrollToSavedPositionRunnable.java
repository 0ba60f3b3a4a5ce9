/*
 * Scrolls the given ScrollView to the vertical offset in the activity's trackInfoScrollY, keeping
 * x at 0. The value is read when run, not when constructed.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToSavedPositionRunnable implements Runnable {
    final Radio91838 activity;
    final ScrollView scrollView;

    ScrollToSavedPositionRunnable(Radio91838 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
