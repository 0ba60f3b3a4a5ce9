/*
 * Runs a one-step blink of the Radio91843 time label: each run flips the timeCurrent view between
 * visible and invisible and records the new state in radio.hidden.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class BlinkTask91843 implements Runnable {
    final Radio91843 radio;

    BlinkTask91843(Radio91843 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        // Skips quietly when the time label is absent, so hidden is left unchanged.
        if (radio.timeCurrent == null) return;
        if (radio.hidden) {
            radio.timeCurrent.setVisibility(View.VISIBLE);
        } else {
            radio.timeCurrent.setVisibility(View.INVISIBLE);
        }
        radio.hidden = !radio.hidden;
    }
}
