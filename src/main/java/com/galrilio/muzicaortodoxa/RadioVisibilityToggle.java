/*
 * Each run flips the current-time view between visible and invisible, using isShowingDialog as the
 * toggle; nothing happens while the view is null.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class RadioVisibilityToggle implements Runnable {
	final Radio91831 radio;

	RadioVisibilityToggle(Radio91831 r) {
		radio = r;
	}

	@Override
	public final void run() {
		if (radio.currentTimeView != null) {
			if (radio.isShowingDialog) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// The flag flips after the change, so a run with it true shows the view and the next
			// run hides it.
			radio.isShowingDialog = !radio.isShowingDialog;
		}
	}
}
