/*
 * Scrolls the given ScrollView to the vertical offset in the activity's trackInfoScrollY, always
 * at horizontal 0; the offset is read when the runnable runs, not when it is built.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class Radio91811ScrollRunnable implements Runnable {
    Radio91811ScrollRunnable(Radio91811 activity, ScrollView scrollview) {
        radio = activity;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

    final Radio91811 radio;
    final ScrollView scrollView;
}
