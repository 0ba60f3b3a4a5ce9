package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds a reference to its activity but takes no action on any broadcast.
 */
public class Radio91819$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio91819 owner;

    public void onReceive(Context context, Intent intent)
    {
        // Cache broadcasts currently need no handling here.
    }
}
