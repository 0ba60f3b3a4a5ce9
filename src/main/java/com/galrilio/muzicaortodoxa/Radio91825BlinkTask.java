package com.galrilio.muzicaortodoxa;

/**
 * Each run toggles timeCurrentView between VISIBLE (0) and INVISIBLE (4), so reposting it blinks
 * the text.
 */
final class Radio91825BlinkTask implements Runnable {
    final Radio91825 radio;

    Radio91825BlinkTask(Radio91825 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (this.radio.timeCurrentView != null) {
            if (this.radio.optionFlag) {
                this.radio.timeCurrentView.setVisibility(0);
            } else {
                this.radio.timeCurrentView.setVisibility(4);
            }
            this.radio.optionFlag = !this.radio.optionFlag;
        }
    }
}
