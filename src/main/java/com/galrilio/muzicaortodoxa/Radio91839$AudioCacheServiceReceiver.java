package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91839$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio91839 activity;

    /**
     * Has no effect. Cache broadcasts are ignored on this screen.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Cache broadcasts need no handling on this screen.
    }
}
