package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91852$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio91852 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast is ignored.
		Radio91852 radio = activity;
	}
}
