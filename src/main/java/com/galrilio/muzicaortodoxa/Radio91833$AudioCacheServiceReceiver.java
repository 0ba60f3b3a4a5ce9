package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91833$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio91833 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Radio91833 caller = activity;
    }
}
