/*
 * When run, scrolls the given ScrollView to Radio91830's saved trackInfoScrollY offset, keeping
 * the horizontal position at zero.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class RadioScrollRunnable implements Runnable {
	final Radio91830 radio;
	final ScrollView scrollView;

	RadioScrollRunnable(Radio91830 r, ScrollView sv) {
		radio = r;
		scrollView = sv;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
