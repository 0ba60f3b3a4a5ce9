/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, for which onStart registers
 * it and onStop unregisters it. onReceive matches both actions without changing any activity
 * state.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91817$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio91817 activity;
    
    public Radio91817$SetRingtoneReceiver(Radio91817 a) {
        activity = a;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction(); 
		if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action) ||
			"com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
