/*
 * When run, scrolls the given ScrollView to the vertical offset saved in trackInfoScrollY, with
 * the horizontal offset at zero.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class Radio91831ScrollRunnable implements Runnable {
	final Radio91831 radio;
	final ScrollView scrollView;

	Radio91831ScrollRunnable(Radio91831 r, ScrollView sv) {
		radio = r;
		scrollView = sv;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
