package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered nowhere in this activity; its receive method ignores all intents.
 */
public class Radio91851$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio91851 radio;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Cache broadcasts need no handling in this screen
	}
	
}
