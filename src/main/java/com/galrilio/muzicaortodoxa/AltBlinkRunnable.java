package com.galrilio.muzicaortodoxa;

import android.view.View;

final class AltBlinkRunnable implements Runnable
{
	final Radio91830 radio;

	AltBlinkRunnable(Radio91830 owner)
	{
		radio = owner;
	}

	@Override
	public final void run()
	{
		if (radio.timeCurrentView != null)
		{
			// Each run toggles the time view between visible and invisible; someone else
			// must repost it to keep blinking.
			if (radio.blinkVisible)
			{
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			radio.blinkVisible = !radio.blinkVisible;
		}
	}
}
