package com.galrilio.muzicaortodoxa;

import android.view.View;

final class BlinkRunnable9 implements Runnable {
    final Radio91838 activity;

    BlinkRunnable9(Radio91838 activity) {
        this.activity = activity;
    }

    public final void run() {
        // Nothing happens, and the flag stays as it is, while the view is null.
        if (activity.timeCurrentView != null) {
            if (activity.streamingEnabled) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // The flag holds the blink phase, so the next run does the opposite.
            activity.streamingEnabled = !activity.streamingEnabled;
        }
    }
}
