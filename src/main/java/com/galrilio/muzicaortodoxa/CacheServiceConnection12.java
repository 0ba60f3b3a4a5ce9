package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection12 implements ServiceConnection {
    final Radio91838 activity;

    CacheServiceConnection12(Radio91838 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder holding an AudioCacheService, or these casts throw
        // ClassCastException.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.playerStarted = true;
        activity.audioCacheService.queueLoad("Radio91838_cache.dat");
        activity.readRepeatMode();
    }

    public final void onServiceDisconnected(ComponentName name) {
        activity.playerStarted = false;
        activity.audioCacheService = null;
        activity.readRepeatMode();
    }
}
