/*
 * Keeps the Radio91841 activity's cache-service reference in step with the binding, setting it and
 * queueing the activity's cache file on connect and clearing it on disconnect.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection14
        implements ServiceConnection {

    final Radio91841 radio;

    CacheServiceConnection14(Radio91841 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder, or this cast throws ClassCastException.
        radio.cacheService = (AudioCacheService) ((ServiceBinder) binder)
                .getService();
        radio.pendingStart = true;

        radio.cacheService.queueLoad("Radio91841_cache.dat");

        Radio91841.defaultRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.pendingStart = false;

        // A null reference here makes CacheStateRefreshTask2 return false at once, because it
        // tests cacheService before doing any work.
        radio.cacheService = null;

        Radio91841.defaultRepeatMode();
    }
}
