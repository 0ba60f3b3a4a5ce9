/*
 * Scrolls a ScrollView to x 0 and the activity's trackInfoScrollY, reading the offset when it runs
 * rather than when it is built.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToPositionRunnable
    implements Runnable
{
    ScrollToPositionRunnable(Radio91848 activity, ScrollView scrollView)
    {
        this.activity = activity;
        view = scrollView;
    }

    public final void run()
    {
        view.scrollTo(0, activity.trackInfoScrollY);
    }

    final Radio91848 activity;
    final ScrollView view;
}
