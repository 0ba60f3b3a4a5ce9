/*
 * Receives the ringtone service's result broadcasts for the activity. onReceive only compares the
 * action against the set and error actions, and neither outcome changes the activity or its UI.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91820$SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio91820 activity;
    public Radio91820$SetRingtoneReceiver(Radio91820 activity1)
    {
        super();
        activity = activity1;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(!"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action);
        }
    }
}
