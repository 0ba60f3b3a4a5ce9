package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that keeps a reference to the activity but ignores every broadcast.
 */
public class Radio91814$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio91814 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
