package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache service broadcasts. onReceive() reads the activity and does nothing else.
 */
public class Radio91816$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio91816 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Radio91816 activity = this.activity;
    }
}
