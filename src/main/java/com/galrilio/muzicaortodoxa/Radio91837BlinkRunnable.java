/*
 * Toggles the current-time view between shown and hidden: each run applies the state held in the
 * activity's pendingFlag and then flips it, so successive runs alternate.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class Radio91837BlinkRunnable
implements Runnable {
    final Radio91837 radio;

    Radio91837BlinkRunnable(Radio91837 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no time view it returns at once, and pendingFlag is left unflipped.
        if (this.radio.timeCurrentView == null) return;
        if (this.radio.pendingFlag) {
            // INVISIBLE keeps the layout space so nothing shifts while it blinks.
            this.radio.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
            this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
        }
        boolean nextFlag = !this.radio.pendingFlag;
        this.radio.pendingFlag = nextFlag;
    }
}
