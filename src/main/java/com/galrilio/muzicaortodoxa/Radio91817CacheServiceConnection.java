/*
 * Keeps the activity's cache-service reference and playerReady flag in step with the binding. On
 * connect it also queues loading of the activity's cache file. Both callbacks end by calling
 * getCurrentRepeatMode.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91817CacheServiceConnection implements ServiceConnection {
    final Radio91817 activity;

    Radio91817CacheServiceConnection(Radio91817 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        this.activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.activity.playerReady = true;
        // queueLoad goes through the field, so the service has to be stored first.
        this.activity.cacheService.queueLoad("Radio91817_cache.dat");
        this.activity.getCurrentRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.playerReady = false;
        this.activity.cacheService = null;
        this.activity.getCurrentRepeatMode();
    }
}
