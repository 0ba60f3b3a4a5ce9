/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity, which
 * registers it in onStart and unregisters it in onStop.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91831$SetRingtoneReceiver extends
		BroadcastReceiver {
	final Radio91831 activity;

	public Radio91831$SetRingtoneReceiver(Radio91831 radio) {
		super();
		activity = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action);
		}
	}
}
