package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog to its saved offset, read when it runs.
 */
final class Radio91818ScrollRunnable implements Runnable {
    final Radio91818 activity;
    final ScrollView scrollView;

    Radio91818ScrollRunnable(Radio91818 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // listScrollY is read when this runs, not when it is posted, so a value set in between is
        // used.
        this.scrollView.scrollTo(0, this.activity.listScrollY);
    }
}
