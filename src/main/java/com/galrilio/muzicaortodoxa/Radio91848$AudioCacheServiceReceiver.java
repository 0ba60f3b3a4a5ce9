package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91848$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio91848 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The radio field is never set here and the broadcast is ignored.
        Radio91848 radio = this.radio;
    }
}
