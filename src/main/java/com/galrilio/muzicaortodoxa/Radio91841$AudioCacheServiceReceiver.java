package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notifications from the audio cache service.
 *
 */
public class Radio91841$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio91841 radio;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Radio91841 radio = this.radio;
        // Only the static query is called; the received intent is ignored.
        Radio91841.isCacheInfoStale();
    }
}
