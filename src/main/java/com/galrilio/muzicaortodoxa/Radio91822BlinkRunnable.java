/*
 * Toggles timeCurrentView between visible and invisible on each run, applying and then flipping
 * the activity's shared blinkVisible flag so successive runs alternate.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

/**
 * Blink effect runnable.
 */
final class Radio91822BlinkRunnable implements Runnable {
    final Radio91822 radio;

    Radio91822BlinkRunnable(Radio91822 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no view, the flag is left unchanged.
        if (radio.timeCurrentView != null) {
            if (radio.blinkVisible) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
