/*
 * Scrolls the given view to the vertical offset stored in trackInfoScrollY on Radio91845, with x
 * fixed at 0; the offset is read when run, not when constructed.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollViewScrollRunnable implements Runnable
{

    final Radio91845 radio;
    final ScrollView scrollView;

    ScrollViewScrollRunnable(Radio91845 radio1, ScrollView scrollview)
    {
        radio = radio1;
        scrollView = scrollview;
    }

    public final void run()
    {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
