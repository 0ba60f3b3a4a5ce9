package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnector implements ServiceConnection {
    final Radio91839 activity;

    CacheServiceConnector(Radio91839 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder holding an AudioCacheService, or these casts throw
        // ClassCastException.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.serviceConnected = true;
        activity.audioCacheService.queueLoad("Radio91839_cache.dat");
        activity.getSavedPlaylistMode();
    }

    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
        activity.audioCacheService = null;
        activity.getSavedPlaylistMode();
    }
}
