package com.galrilio.muzicaortodoxa;

import android.view.View;

/**
 * Each run toggles timeCurrentView between VISIBLE and INVISIBLE, so reposting it blinks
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
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.radio.optionFlag = !this.radio.optionFlag;
        }
    }
}
