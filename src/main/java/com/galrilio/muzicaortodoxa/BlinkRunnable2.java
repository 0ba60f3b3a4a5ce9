/*
 * Flips the Radio91814 time label between visible and invisible on each run, using expandedFlag as
 * the phase; while the label is null nothing changes, not even the flag.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

// Toggles the time label's visibility so that it blinks.
final class BlinkRunnable2 implements Runnable {
    final Radio91814 radio;

    BlinkRunnable2(Radio91814 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.currentTimeView != null) {
            if (radio.expandedFlag) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flipped after the set, so the next run applies the opposite visibility.
            radio.expandedFlag = !radio.expandedFlag;
        }
    }
}
