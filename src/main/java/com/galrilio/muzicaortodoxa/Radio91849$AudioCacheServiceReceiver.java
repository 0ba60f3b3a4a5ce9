package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives audio cache events but takes no action on them.
 */
public class Radio91849$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio91849 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache events need no handling here
    }
}
