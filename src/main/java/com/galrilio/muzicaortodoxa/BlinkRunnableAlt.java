/*
 * Flips the Radio91815 time label between visible and invisible on each run, using controlsHidden
 * as the phase; while the label is null nothing changes, not even the flag.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

// Variant blink toggle for the time label.
final class BlinkRunnableAlt implements Runnable {
    final Radio91815 radio;

    BlinkRunnableAlt(Radio91815 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.currentTimeView != null) {
            if (radio.controlsHidden) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flipped after the set, so the next run applies the opposite visibility.
            radio.controlsHidden = !radio.controlsHidden;
        }
    }
}
