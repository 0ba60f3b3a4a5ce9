/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity that
 * registers it in onStart; both actions leave the activity unchanged.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91835$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio91835 radio;

	public Radio91835$SetRingtoneReceiver(Radio91835 activity) {
		super();
		radio = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
		} else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR"
				.equals(action)) {
		}
	}
}
