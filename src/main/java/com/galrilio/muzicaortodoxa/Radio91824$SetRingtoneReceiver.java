/*
 * Registered by the activity for the ringtone service's success and error broadcasts. Both actions
 * are matched, and both are left without any effect.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91824$SetRingtoneReceiver extends BroadcastReceiver {
    
	final Radio91824 activity;

	public Radio91824$SetRingtoneReceiver(Radio91824 activity) {
		super();
		this.activity = activity;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	// nothing to do

        } else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
        	// nothing to do
        }
    }

}
