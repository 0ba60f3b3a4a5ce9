/*
 * Listens for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, holding the activity
 * that created it; Radio91839 registers it in onStart and unregisters it in onStop.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91839$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio91839 activity;

    public Radio91839$SetRingtoneReceiver(final Radio91839 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (!"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action);
        }
    }
}
