/*
 * Each run flips the current-time view between visible and invisible, so repeated runs make the
 * view alternate.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class SecondaryVisibilityToggleTask
        implements Runnable {

    final Radio91842 radio;

    SecondaryVisibilityToggleTask(Radio91842 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        if (radio.currentTimeView != null) {
            if (radio.hasCurrentTrack) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // Inverted after use: a run with true shows the view, and the next run hides it.
            radio.hasCurrentTrack = radio.hasCurrentTrack == false;
        }
    }
}
