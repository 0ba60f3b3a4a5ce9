package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache broadcasts; onReceive ignores every intent.
 */
public class Radio91845$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio91845 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling in this activity.
	}
}
