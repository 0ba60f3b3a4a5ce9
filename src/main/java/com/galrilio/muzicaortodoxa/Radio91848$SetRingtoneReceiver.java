/*
 * Receives the ringtone service's result broadcasts for Radio91848. It is registered in onStart
 * and unregistered in onStop, and it matches both the success and the error action without
 * changing the screen.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91848$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio91848 radio;

    public Radio91848$SetRingtoneReceiver(Radio91848 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ( "com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            // nothing to do
        }
        else if ( "com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action) ) {
            // nothing to do
        }
    }
}
