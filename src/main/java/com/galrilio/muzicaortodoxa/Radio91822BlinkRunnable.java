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
        if (radio.blinkView != null) {
            if (radio.blinkVisible) {
                radio.blinkView.setVisibility(View.VISIBLE);
            } else {
                radio.blinkView.setVisibility(View.INVISIBLE);
            }
            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
