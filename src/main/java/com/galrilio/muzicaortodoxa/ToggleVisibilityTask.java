/*
 * Uses Radio91839's receiversRegistered as the blink phase: true shows timeCurrentView, false
 * hides it, and each run inverts the flag. With no view, nothing changes.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

// Blinks the current time view by toggling its visibility on each run.
final class ToggleVisibilityTask implements Runnable {
    final Radio91839 radio;

    ToggleVisibilityTask(Radio91839 radio) {
        this.radio = radio;
    }

    public final void run() {
        boolean flag = false;
        if (this.radio.timeCurrentView != null) {
            if (this.radio.receiversRegistered) {
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // Plain negation: false becomes true, and true becomes flag, which is false.
            this.radio.receiversRegistered = !this.radio.receiversRegistered ? true : flag;
        }
    }
}
