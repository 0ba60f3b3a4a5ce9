/*
 * Listens, for the list activity that registers it in onStart, for the SetRingtoneService
 * broadcasts RINGTONE_SET and ERROR. onReceive reads each intent's action and compares it with
 * those two names.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91840$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio91840 activity;

    public Radio91840$SetRingtoneReceiver(Radio91840 context) {
        super();
        activity = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action);
        }
    }
}
