/*
 * Toggles the current-time view between shown and hidden: each run applies the state held in the
 * activity's blinkVisible flag and then flips that flag, so successive runs alternate.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class Radio91836BlinkRunnable
implements Runnable {
    final Radio91836 radio;

    Radio91836BlinkRunnable(Radio91836 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no time view it returns at once, and the flag is left unflipped.
        if (this.radio.timeCurrentView == null) return;
        if (this.radio.blinkVisible) {
            // INVISIBLE keeps the layout space so nothing shifts while it blinks.
            this.radio.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
            this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
        }
        boolean nextVisible = !this.radio.blinkVisible;
        this.radio.blinkVisible = nextVisible;
    }
}
