/*
 * Scrolls the given ScrollView to trackInfoScrollY with x at 0, reading the offset when it runs
 * rather than when it is created.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToRunnable3
    implements Runnable
{

    final Radio91844 activity;
    final ScrollView scrollView;

    ScrollToRunnable3(Radio91844 radio91844, ScrollView scrollview)
    {
        activity = radio91844;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

}
