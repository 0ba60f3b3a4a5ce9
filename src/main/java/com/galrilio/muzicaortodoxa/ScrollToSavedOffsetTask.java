package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

// Scrolls the track info view to the stored offset.
final class ScrollToSavedOffsetTask implements Runnable {
    final Radio91814 radio;
    final ScrollView scrollView;

    ScrollToSavedOffsetTask(Radio91814 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Restores the saved vertical scroll; the horizontal position is always zero.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
