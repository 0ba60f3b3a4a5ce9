package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered nowhere in the shown code; it ignores every broadcast.
 */
public class Radio91827$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio91827 radio;

	@Override
	public void onReceive(Context context,Intent intent)
	{
	}
}
