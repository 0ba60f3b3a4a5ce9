package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache broadcasts for the screen.
 */
public class Radio91842$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio91842 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache events don't change anything on this screen
	}
}
