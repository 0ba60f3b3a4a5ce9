package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The activity field is never assigned here, and onReceive does nothing.
 */
public class Radio91812$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio91812 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio91812 activity = this.activity;
	}
}
