/*
 * Scrolls the given ScrollView vertically to Radio91826's saved trackInfoScrollY, keeping the
 * horizontal offset at 0.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollRunnable
    implements Runnable
{

    final Radio91826 radio;
    final ScrollView scrollView;

    ScrollRunnable(Radio91826 radio1, ScrollView scrollview)
    {
        radio = radio1;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
