package com.galrilio.muzicaortodoxa;

import android.view.View;

// Toggles the visibility of the current time view so that it blinks
final class BlinkRunnable5 implements Runnable {
    final Radio91828 radio;

    BlinkRunnable5(Radio91828 r) {
        radio = r;
    }

    @Override
    public final void run() {
        if (radio.currentTimeView == null) {
            return;
        }

        // Each run flips the visibility, so posting it again and again makes the time view blink.
        if (radio.fallbackEnabled) {
            radio.currentTimeView.setVisibility(View.VISIBLE);
        } else {
            radio.currentTimeView.setVisibility(View.INVISIBLE);
        }

        // The flag is flipped after use, so it holds the visibility for the next run.
        radio.fallbackEnabled = !radio.fallbackEnabled;
    }
}
