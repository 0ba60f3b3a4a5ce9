package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Not registered by the activity, and it ignores every broadcast.
 */
public class Radio91840$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio91840 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing to do here.
    }
}
