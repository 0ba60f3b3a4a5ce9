/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the list activity, which
 * registers it in onStart with a filter for just those two actions and unregisters it in onStop.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle the SetRingtoneService broadcasts.
 */
public class Radio91834$SetRingtoneReceiver extends BroadcastReceiver
{
    /**
     * Activity passed in when the receiver is created in onStart.
     */
    final Radio91834 radioActivity;

    public Radio91834$SetRingtoneReceiver(Radio91834 radiolist)
    {
        radioActivity = radiolist;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            
        } else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
            
        }
    }
}
