/*
 * Receives SetRingtoneService's success and error broadcasts for Radio91842, which registers it in
 * onStart and unregisters it in onStop. Neither action changes any state.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91842$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio91842 radio;

	public Radio91842$SetRingtoneReceiver(Radio91842 activity) {
		super();
		radio = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// No feedback is shown for either result
		if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
