package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91811$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio91811 radio;

    public Radio91811$SetRingtoneReceiver(Radio91811 radio1) {
        super();
        radio = radio1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both broadcasts are received only so they can be handled here later; neither changes the
        // UI now.
        if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET"
                .equals(action)) {
            // No action is taken when the sound has been set
        } else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
            // No action is taken on errors
        }
    }
}
