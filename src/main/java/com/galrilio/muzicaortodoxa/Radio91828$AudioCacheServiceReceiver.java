package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for audio cache messages; they are currently ignored.
 */
public class Radio91828$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Never assigned in this class.
     */
    Radio91828 activity;

    /**
     * All cache broadcasts are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
