package com.galrilio.muzicaortodoxa;

import android.view.View;

/**
 * Each run toggles timeCurrentView between VISIBLE and INVISIBLE, so reposting it makes
 * the text blink.
 */
final class Radio91824BlinkTask implements Runnable {
    final Radio91824 radio;

    Radio91824BlinkTask(Radio91824 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (this.radio.timeCurrentView != null) {
            if (this.radio.restorePending) {
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.radio.restorePending = !this.radio.restorePending;
        }
    }
}
