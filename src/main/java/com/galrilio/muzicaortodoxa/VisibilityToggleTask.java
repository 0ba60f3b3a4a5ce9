package com.galrilio.muzicaortodoxa;

import android.view.View;

/**
 * Each run flips the current-time view between visible and invisible, giving a blink.
 */
final class VisibilityToggleTask
        implements Runnable {

    final Radio91841 radio;

    VisibilityToggleTask(Radio91841 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        if (radio.currentTimeView != null) {
            if (radio.blinkVisible) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // The flag is toggled after use, so the next run shows the opposite state.
            radio.blinkVisible = radio.blinkVisible == false;
        }
    }
}
