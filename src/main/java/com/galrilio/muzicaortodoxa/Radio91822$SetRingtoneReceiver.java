/*
 * Gives Radio91822 a receiver for the ringtone service's RINGTONE_SET and ERROR broadcasts. It
 * tells them apart by action and takes no further step for either.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91822$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio91822 activity;
	
	public Radio91822$SetRingtoneReceiver(Radio91822 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
