package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache broadcasts; onReceive takes no action.
 */
public class Radio91846$AudioCacheServiceReceiver 
	extends BroadcastReceiver
{
	Radio91846 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
