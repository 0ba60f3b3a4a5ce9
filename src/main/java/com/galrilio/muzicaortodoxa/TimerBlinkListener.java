package com.galrilio.muzicaortodoxa;

import android.view.View;

/**
 * Radio91852's blink while playback is paused: each run flips the current-time view between visible
 * and invisible; the flag is read before it is toggled.
 */
final class TimerBlinkListener implements Runnable {
    TimerBlinkListener(Radio91852 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        // This run does not repost itself, so every blink step is scheduled from outside.
        // trackInfoRequested serves as the phase: true shows the view.
        if (radio.currentTimeView != null) {
            if (radio.trackInfoRequested)
                radio.currentTimeView.setVisibility(View.VISIBLE);
            else
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            // Toggled only while the view exists, so a missing view leaves the blink phase
            // unchanged.
            radio.trackInfoRequested = !radio.trackInfoRequested;
        }
    }

    final Radio91852 radio;
}
