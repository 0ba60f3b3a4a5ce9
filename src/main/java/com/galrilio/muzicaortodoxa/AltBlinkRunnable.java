package com.galrilio.muzicaortodoxa;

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
			// Each run toggles the time view between visible (0) and invisible (4); someone else
			// must repost it to keep blinking.
			if (radio.blinkVisible)
			{
				radio.timeCurrentView.setVisibility(0);
			}
			else
			{
				radio.timeCurrentView.setVisibility(4);
			}
			radio.blinkVisible = !radio.blinkVisible;
		}
	}
}
