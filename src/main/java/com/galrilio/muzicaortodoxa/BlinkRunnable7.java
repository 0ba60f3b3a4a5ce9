/*
 * Toggles the current-time label between visible and invisible on each run, producing a blink when
 * posted repeatedly; indicatorVisible records the state the next run applies.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class BlinkRunnable7 implements Runnable {

    final Radio91832 radio;

    BlinkRunnable7(Radio91832 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.timeCurrent != null) {
            if (radio.indicatorVisible) {
                radio.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrent.setVisibility(View.INVISIBLE);
            }

            radio.indicatorVisible = !radio.indicatorVisible;
        }
    }
}
