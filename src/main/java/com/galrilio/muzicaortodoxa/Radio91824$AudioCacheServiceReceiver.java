package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91824$AudioCacheServiceReceiver extends BroadcastReceiver {
    
    /**
     * This field is never set in the code shown, so onReceive does nothing.
     */
    Radio91824 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio91824 activity = this.activity;
    }
}
