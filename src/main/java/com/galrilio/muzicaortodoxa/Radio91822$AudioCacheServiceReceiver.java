package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Not registered by Radio91822; its handler is empty.
 */
public class Radio91822$AudioCacheServiceReceiver extends BroadcastReceiver 
{
	Radio91822 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Cache broadcasts need no handling here.
	}
}
