/*
 * Receives the ringtone service's success and error broadcasts while the activity is started. Both
 * actions are matched, and neither branch changes anything.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91827$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio91827 radio;

	public Radio91827$SetRingtoneReceiver(Radio91827 radioActivity)
	{
		super();
		this.radio = radioActivity;
	}


	@Override

	public void onReceive(Context context,Intent intent)
	{
		String action = intent.getAction();

		if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action))
		{}
		else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action))
		{}

	}

}
