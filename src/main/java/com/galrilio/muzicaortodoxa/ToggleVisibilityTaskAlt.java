/*
 * Uses Radio91840's cacheServiceBound as the blink phase: true shows currentTimeText, false hides
 * it, and each run inverts the flag. With no view, nothing changes.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

// Blinks the current time text by toggling its visibility on each run.
final class ToggleVisibilityTaskAlt implements Runnable {
    final Radio91840 radio;

    ToggleVisibilityTaskAlt(Radio91840 radio) {
        this.radio = radio;
    }

    public final void run() {
        boolean flag = false;
        if (this.radio.currentTimeText != null) {
            if (this.radio.cacheServiceBound) {
                this.radio.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                this.radio.currentTimeText.setVisibility(View.INVISIBLE);
            }
            // Plain negation: false becomes true, and true becomes flag, which is false.
            this.radio.cacheServiceBound = !this.radio.cacheServiceBound ? true : flag;
        }
    }
}
