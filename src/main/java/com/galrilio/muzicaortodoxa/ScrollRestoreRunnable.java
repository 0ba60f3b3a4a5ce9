package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

/**
 * Restores the scroll offset of Radio91852's track info; posted, so it runs once the view is laid
 * out.
 */
final class ScrollRestoreRunnable implements Runnable {
    ScrollRestoreRunnable(Radio91852 activity, ScrollView scrollview) {
        radio = activity;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        // The offset is read when this runs, so a value set after posting still applies.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

    final Radio91852 radio;
    final ScrollView scrollView;
}
