/*
 * Runnable that alternates Radio91835's timeCurrent view between visible and invisible each time
 * it runs, using logoVisible as the toggle.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class Radio91835LogoBlinker implements Runnable {
    final Radio91835 radio;

    Radio91835LogoBlinker(Radio91835 param) {
        super();
        this.radio = param;
    }

    @Override
    public void run() {
        // Does nothing until the time view exists.
        if(this.radio.timeCurrent != null) {
            if(this.radio.logoVisible) {
                this.radio.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrent.setVisibility(View.INVISIBLE);
            }
            // Example: with logoVisible true, the view is shown and the flag becomes false; the
            // next run hides the view and sets the flag back to true.
            this.radio.logoVisible = this.radio.logoVisible?false:true;
        }
    }
}
