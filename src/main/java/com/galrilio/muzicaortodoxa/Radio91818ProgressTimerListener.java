package com.galrilio.muzicaortodoxa;

import android.view.View;

/**
 * Run by the progress timer while playback is paused: each run shows or hides the elapsed time,
 * so it blinks.
 */
final class Radio91818ProgressTimerListener implements Runnable {
    final Radio91818 activity;
    private boolean visible;

    Radio91818ProgressTimerListener(Radio91818 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.timeCurrentView != null) {
            // visible starts false, so the first run hides the time. Without the view, the blink
            // phase does not change.
            this.activity.timeCurrentView.setVisibility(this.visible ? View.VISIBLE : View.INVISIBLE);
            this.visible = !this.visible;
        }
    }
}
