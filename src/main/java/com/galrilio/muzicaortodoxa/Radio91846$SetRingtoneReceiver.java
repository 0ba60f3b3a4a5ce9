/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts. The activity registers it in
 * onStart and unregisters it in onStop, and it holds a reference to that activity.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Callback for when a ringtone is set
public class Radio91846$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio91846 activity;

	public Radio91846$SetRingtoneReceiver(Radio91846 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
