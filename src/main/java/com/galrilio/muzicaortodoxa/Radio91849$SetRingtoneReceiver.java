/*
 * Receives the ringtone service's success and error broadcasts and changes nothing in the activity
 * for either one.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91849$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio91849 radio;

    public Radio91849$SetRingtoneReceiver(Radio91849 radio) {
        this.radio = radio;

    }

    /**
     * Registered only between onStart and onStop; both registered actions end in empty branches.
     */
    @Override
    public void onReceive(Context context,
                          Intent intent) {
        String action = intent.getAction();

        if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET"
                .equals(action)) {
            // Nothing to update once the sound is set
        } else
            if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR"
                    .equals(action)) {
                // Errors are not shown here
            }
    }

}
