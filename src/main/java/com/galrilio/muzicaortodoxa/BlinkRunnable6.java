package com.galrilio.muzicaortodoxa;

import android.view.View;

final class BlinkRunnable6 implements Runnable
{
	final Radio91829 radio;

	BlinkRunnable6(Radio91829 owner)
	{
		radio = owner;
	}

	@Override
	public final void run()
	{
		if (radio.currentTimeView != null)
		{
			// Each run toggles the time view between visible and invisible; someone else
			// must repost it to keep blinking.
			if (radio.blinkVisible)
			{
				radio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			radio.blinkVisible = !radio.blinkVisible;
		}
	}
}
