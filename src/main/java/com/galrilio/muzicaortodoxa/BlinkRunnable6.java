package com.galrilio.muzicaortodoxa;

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
			// Each run toggles the time view between visible (0) and invisible (4); someone else
			// must repost it to keep blinking.
			if (radio.blinkVisible)
			{
				radio.currentTimeView.setVisibility(0);
			}
			else
			{
				radio.currentTimeView.setVisibility(4);
			}
			radio.blinkVisible = !radio.blinkVisible;
		}
	}
}
