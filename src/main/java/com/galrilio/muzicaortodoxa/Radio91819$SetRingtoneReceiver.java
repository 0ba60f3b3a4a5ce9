/*
 * Listens for the ringtone service's success and error broadcasts for the activity, which
 * registers it in onStart and unregisters it in onStop; the receiver holds the activity but never
 * uses it.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91819$SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio91819 owner;

    public Radio91819$SetRingtoneReceiver(Radio91819 radio)
    {
        this.owner = radio;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Neither result is shown to the user.
        if (!"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action);
        }
    }
}
