package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives nothing useful: onReceive only reads the activity field.
 */
public class Radio91820$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio91820 activity;

    public void onReceive(Context context, Intent intent)
    {
        Radio91820 activity = this.activity;
    }
}
