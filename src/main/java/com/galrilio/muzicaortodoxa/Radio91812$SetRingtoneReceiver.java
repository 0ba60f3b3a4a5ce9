package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results sent by SetRingtoneService. Neither a success nor an error changes the UI;
 * both broadcasts are consumed with no effect.
 */
public class Radio91812$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio91812 activity;

	public Radio91812$SetRingtoneReceiver(Radio91812 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing is shown when the sound has been set.
		} else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not shown.
		}
	}

}
