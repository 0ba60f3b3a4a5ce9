/*
 * Connection callbacks that hand Radio91835 its AudioCacheService. On connect, the service is
 * stored, cacheBound is set, and the named cache file is queued for loading. On disconnect, the
 * flag and the reference are both cleared. Each callback ends with a getRepeatMode call whose
 * result is discarded.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91835CacheConnection implements ServiceConnection {
    final Radio91835 radio;

    Radio91835CacheConnection(Radio91835 param) {
        super();
        this.radio = param;
    }

    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
        // The binder is cast to ServiceBinder, so a binder of any other type throws
        // ClassCastException here.
        this.radio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.radio.cacheBound = true;
        this.radio.cacheService.queueLoad("Radio91835_cache.dat");
        this.radio.getRepeatMode();
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
        this.radio.cacheBound = false;
        // The service reference is dropped on disconnect before the repeat mode is read.
        this.radio.cacheService = null;
        this.radio.getRepeatMode();
    }
}
