/*
 * Receiver that Radio91815 registers in onStart for the ringtone service's RINGTONE_SET and ERROR
 * broadcasts and unregisters in onStop; it tells the two results apart by comparing the intent's
 * action.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives updates from the SetRingtone service.
 */
public class Radio91815$SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * Activity passed in at construction; the handler does not read it.
     */
    final Radio91815 activity;

    public Radio91815$SetRingtoneReceiver(Radio91815 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {

        }
    }
}
