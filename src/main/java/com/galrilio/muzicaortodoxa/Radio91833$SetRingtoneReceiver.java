package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart and unregistered in onStop, for the ringtone service's RINGTONE_SET and
 * ERROR broadcasts.
 */
public class Radio91833$SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio91833 activity;

    /**
     * Receives messages from the SetRingtoneService. These messages indicate
     * whether or not the ringtone was set successfully.
     */
    public Radio91833$SetRingtoneReceiver(Radio91833 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action) ||
            "com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
