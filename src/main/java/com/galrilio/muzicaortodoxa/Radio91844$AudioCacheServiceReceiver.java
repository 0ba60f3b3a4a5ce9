package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91844$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio91844 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing with the broadcast.
        Radio91844 radio = this.activity;
    }
}
