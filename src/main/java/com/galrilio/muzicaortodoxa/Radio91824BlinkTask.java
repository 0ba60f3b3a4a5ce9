package com.galrilio.muzicaortodoxa;

/**
 * Each run toggles timeCurrentView between VISIBLE (0) and INVISIBLE (4), so reposting it makes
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
                this.radio.timeCurrentView.setVisibility(0);
            } else {
                this.radio.timeCurrentView.setVisibility(4);
            }
            this.radio.restorePending = !this.radio.restorePending;
        }
    }
}
