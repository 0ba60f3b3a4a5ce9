package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91811$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * Never assigned and never read.
	 */
	Radio91811 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
