package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives notifications from the SetRingtoneService component of this app.
//
public class Radio91841$SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio91841 radio;
    
    public Radio91841$SetRingtoneReceiver(final Radio91841 radio)
    {
        super();
        this.radio = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Neither a set sound nor an error needs handling here.
        if (!"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action);
        }
    }
}
