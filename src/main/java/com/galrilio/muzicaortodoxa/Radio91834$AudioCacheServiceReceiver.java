package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the audio cache service broadcasts.
 */
public class Radio91834$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio91834 radioActivity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
