package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Radio91851 to the cache service and starts loading the station's own cache file as soon as
 * it connects.
 */
final class Radio91851CacheConnection implements ServiceConnection {
    Radio91851CacheConnection(Radio91851 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        radio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.isBound = true;
        // Loading is queued only here, since cacheService is null until the binder arrives.
        radio.cacheService.queueLoad("Radio91851_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        radio.isBound = false;
        // isBound and cacheService change together in both callbacks.
        radio.cacheService = null;
    }

    final Radio91851 radio;
}
