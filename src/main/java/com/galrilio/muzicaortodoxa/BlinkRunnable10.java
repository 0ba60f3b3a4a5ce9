/*
 * Alternates the current-time view between visible and hidden, flipping blinkVisible after each
 * run.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class BlinkRunnable10 implements Runnable {
	final Radio91847 activity;

	BlinkRunnable10(final Radio91847 theActivity) {
		activity = theActivity;
	}
	@Override
	public final void run() {
		// Without a time view the flag is not flipped either.
		if (activity.timeCurrent != null) {
			if (activity.blinkVisible) {
				activity.timeCurrent.setVisibility(View.VISIBLE);
			}
			else {
				activity.timeCurrent.setVisibility(View.INVISIBLE);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
