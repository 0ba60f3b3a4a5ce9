/*
 * Scrolls the given ScrollView to x 0 and y from Radio91820's trackInfoScrollY, reading that value
 * when it runs rather than when built.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToBottomRunnable22 implements Runnable
{
    final Radio91820 activity;
    final ScrollView scrollView;

    ScrollToBottomRunnable22(Radio91820 radio91820, ScrollView scrollview)
    {
        activity = radio91820;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
