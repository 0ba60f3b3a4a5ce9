/*
 * Listens for the ringtone service's set and error broadcasts on behalf of Radio91844. onReceive
 * compares the action with both names, but changes no state and shows nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91844$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio91844 activity;
    
    public Radio91844$SetRingtoneReceiver(Radio91844 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action);
        }
    }
}
