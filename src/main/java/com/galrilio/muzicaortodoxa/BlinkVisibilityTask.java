/*
 * Alternates timeCurrentView between visible and invisible on each run, using pendingInit as the
 * phase, and does nothing while the view is null.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class BlinkVisibilityTask implements Runnable {

    final Radio91850 activity;

    BlinkVisibilityTask(Radio91850 radio) {
        super();
        activity = radio;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.pendingInit) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // Flipping the flag after the change makes the next run take the other branch.
            activity.pendingInit = !activity.pendingInit;
        }
    }
}
