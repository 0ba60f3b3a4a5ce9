/*
 * Listens for the ringtone service's success and error broadcasts on behalf of the activity. Both
 * branches are empty, so a received broadcast changes nothing on screen.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91852$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio91852 activity;

	public Radio91852$SetRingtoneReceiver(Radio91852 radio91852) {
		super();
		activity = radio91852;
	}

	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {
		String action = paramIntent.getAction();
		if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
