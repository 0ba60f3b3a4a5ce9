/*
 * Toggles the current-time view between visible and invisible on each run, so posting it
 * repeatedly makes the view blink; the activity's blinkVisible flag holds which state comes next.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class Radio91811BlinkRunnable implements Runnable {
    Radio91811BlinkRunnable(Radio91811 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        // Without a time view the flag is left unchanged, so the next blink resumes from the same
        // state.
        if (radio.timeCurrentView != null) {
            if (radio.blinkVisible)
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            radio.blinkVisible = !radio.blinkVisible;
        }
    }

    final Radio91811 radio;
}
