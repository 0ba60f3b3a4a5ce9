package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listener for ringtone results; no feedback is shown.
 */
public class Radio91828$SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * Activity instance that created the receiver
     */
    final Radio91828 activity;

    /**
     * Constructs a receiver object for the given activity.
     */
    public Radio91828$SetRingtoneReceiver(Radio91828 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Called when this broadcast receiver receives a broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Both results are received but not acted on; the user sees no message.
        if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // ringtone set; nothing to do
        } else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
            // error; nothing to do
        }
    }

}
