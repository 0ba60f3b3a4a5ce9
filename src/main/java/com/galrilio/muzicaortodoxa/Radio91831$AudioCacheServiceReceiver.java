package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ignores every broadcast, and activity is never set.
 */
public class Radio91831$AudioCacheServiceReceiver extends
		BroadcastReceiver {
	Radio91831 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
