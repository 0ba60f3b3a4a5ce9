/*
 * Each run switches the current-time view between visible and hidden, so posting it repeatedly
 * makes the view blink; the activity's started flag holds the current phase.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class Radio91817BlinkRunnable implements Runnable {
    final Radio91817 activity;

    Radio91817BlinkRunnable(Radio91817 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.timeCurrentView != null) {
            if (this.activity.started) {
                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            // Flipped only when the view exists, so the phase stays the same while there is no
            // view.
            this.activity.started = !this.activity.started;
        }
    }
}
