/*
 * Scrolls the given ScrollView to x 0 and Radio91812's trackInfoScrollY, read at run time, so a
 * value changed after construction is the one used.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

// Scrolls the track info view to the stored offset.
final class ScrollToSavedOffsetRunnable implements Runnable {
    final Radio91812 radio;
    final ScrollView scrollView;

    ScrollToSavedOffsetRunnable(Radio91812 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
