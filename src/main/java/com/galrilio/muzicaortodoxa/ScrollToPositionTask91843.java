/*
 * Scrolls the given ScrollView of the Radio91843 track-info dialog vertically to the saved scrollY
 * offset, keeping the horizontal offset at 0.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToPositionTask91843 implements Runnable {
    final Radio91843 radio;
    final ScrollView view;

    ScrollToPositionTask91843(Radio91843 activity, ScrollView scrollView) {
        radio = activity;
        view = scrollView;
    }

    @Override
    public final void run() {
        view.scrollTo(0, radio.scrollY);
    }
}
