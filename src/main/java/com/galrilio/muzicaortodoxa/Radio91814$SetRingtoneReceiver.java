/*
 * Listens for the results of the service that the ringtone menu actions start; the activity
 * registers it in onStart for RINGTONE_SET and ERROR and unregisters it in onStop.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91814$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio91814 m_activity;
    
    public Radio91814$SetRingtoneReceiver(Radio91814 activity) {
        m_activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (!"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action);
        }
    }
}
