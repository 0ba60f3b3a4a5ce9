/*
 * Scrolls the given ScrollView to x 0 and y from Radio91819's scrollY, reading scrollY when it
 * runs rather than when built.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToBottomRunnable2 implements Runnable
{
    final Radio91819 activity;
    final ScrollView scrollView;

    ScrollToBottomRunnable2(Radio91819 activity, ScrollView scrollview)
    {
        this.activity = activity;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.scrollY);
    }
}
