/*
 * Receives the ringtone service's success and error broadcasts for Radio91851; both are accepted,
 * and neither changes anything on the screen.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91851$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio91851 radio;
	
	public Radio91851$SetRingtoneReceiver(Radio91851 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		
		if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			// The ringtone was set; nothing further to do
		}
		else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action))
		{
			// Errors are not reported here
		}
	}
}
