package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds no state of its own; receiving a broadcast has no effect.
 */
public class Radio91835$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio91835 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio91835 activity = radio;
	}
}
