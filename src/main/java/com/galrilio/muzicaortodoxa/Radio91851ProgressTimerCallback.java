package com.galrilio.muzicaortodoxa;

import android.view.View;

/**
 * Radio91851's blink while playback is paused: each run flips the current-time view between visible
 * and invisible; the flag is read before it is toggled.
 */
final class Radio91851ProgressTimerCallback implements Runnable {
    Radio91851ProgressTimerCallback(Radio91851 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        if (radio.timeCurrentView != null) {
            // The flag is applied first and flipped after; starting from false, runs go invisible,
            // visible, invisible.
            if (radio.dialogVisible)
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            // Toggled only while the view exists, so a missing view leaves the blink phase
            // unchanged.
            radio.dialogVisible = !radio.dialogVisible;
        }
    }

    final Radio91851 radio;
}
