/*
 * Connects a Radio91832 screen to the cache service. On connection it stores the service, marks it
 * bound, and loads queued cache entries from a named data file. On disconnection it clears both
 * the flag and the reference, so the screen's cache refresh task then finds no service and reports
 * no change.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection10 implements ServiceConnection {

    final Radio91832 radio;

    CacheServiceConnection10(Radio91832 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        radio.cacheService = (AudioCacheService) binder.getService();
        radio.cacheBound = true;

        // load queued items
        radio.cacheService.queueLoad("Radio91832_cache.dat");

        radio.getRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.cacheBound = false;
        radio.cacheService = null;
        radio.getRepeatMode();
    }
}
