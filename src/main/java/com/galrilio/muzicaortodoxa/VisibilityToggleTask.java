/*
 * Each run toggles the current-time view between visible and invisible, so repeated runs make it
 * alternate.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class VisibilityToggleTask
        implements Runnable {

    final Radio91841 radio;

    VisibilityToggleTask(Radio91841 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        if (radio.timeCurrentView != null) {
            if (radio.trackInfoShown) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            // Flipped after use: a run with true shows the view, and the following run hides it.
            radio.trackInfoShown = radio.trackInfoShown == false;
        }
    }
}
