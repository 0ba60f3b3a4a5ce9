/*
 * Scrolls the track info view back to the saved vertical offset in trackInfoScrollY, with the
 * horizontal offset fixed at zero.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4 implements Runnable
{
	final Radio91829 radio;
	final ScrollView scrollView;

	ScrollToPositionRunnable4(Radio91829 owner, ScrollView target)
	{
		radio = owner;
		scrollView = target;
	}

	/**
	 * Restore the saved track info scroll offset.
	 */
	@Override
	public final void run()
	{
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
