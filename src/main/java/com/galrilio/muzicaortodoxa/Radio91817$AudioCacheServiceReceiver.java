package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache broadcasts; the activity field is not set in this class.
 */
public class Radio91817$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio91817 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Radio91817 activity = this.activity;
    }
}
