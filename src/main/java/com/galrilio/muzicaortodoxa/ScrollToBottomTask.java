package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

/**
 * Scrolls the track info text to the offset the activity keeps; the offset is read when this runs.
 */
final class ScrollToBottomTask implements Runnable {
	final Radio91847 activity;
	final ScrollView scrollView;

	ScrollToBottomTask(final Radio91847 theActivity, final ScrollView theScrollView) {
		activity = theActivity;
		scrollView = theScrollView;
	}
	@Override
	public final void run() {
		// The horizontal offset is always 0; only the vertical one is kept.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
