/*
 * Toggles the current-time view between visible and invisible on each run, so posting it
 * repeatedly makes the view blink; the activity's hasTrackInfo flag holds which state comes next.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class Radio91812BlinkRunnable implements Runnable {
    Radio91812BlinkRunnable(Radio91812 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        // Without a time view the flag is left unchanged, so the next blink resumes from the same
        // state.
        if (radio.currentTimeView != null) {
            if (radio.hasTrackInfo)
                radio.currentTimeView.setVisibility(View.VISIBLE);
            else
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            radio.hasTrackInfo = !radio.hasTrackInfo;
        }
    }

    final Radio91812 radio;
}
