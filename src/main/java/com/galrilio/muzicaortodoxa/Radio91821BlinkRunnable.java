/*
 * Toggles timeCurrent between visible and invisible on each run, applying and then flipping the
 * activity's shared blinkVisible flag so the next run shows the opposite state.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

/**
 * Blink effect runnable.
 */
final class Radio91821BlinkRunnable implements Runnable {
    final Radio91821 radio;

    Radio91821BlinkRunnable(Radio91821 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no view, the flag is left as it is.
        if (radio.timeCurrent != null) {
            if (radio.blinkVisible) {
                radio.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrent.setVisibility(View.INVISIBLE);
            }
            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
