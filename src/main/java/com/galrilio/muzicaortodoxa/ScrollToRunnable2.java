/*
 * Scrolls the given ScrollView to the track info offset saved on the radio, keeping the horizontal
 * position at 0.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToRunnable2
    implements Runnable
{

    ScrollToRunnable2(Radio91833 radio, ScrollView scrollview)
    {
        this.radio = radio;
        view = scrollview;
    }

    public final void run()
    {
        view.scrollTo(0, radio.trackInfoScrollY);
    }

    final Radio91833 radio;
    final ScrollView view;
}
