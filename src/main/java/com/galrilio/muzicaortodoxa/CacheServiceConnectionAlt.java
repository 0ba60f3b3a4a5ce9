/*
 * Bind callback for the cache service on Radio91815: on connect it takes the service from the
 * binder, sets isCacheBound and queues loading of "Radio91815_cache.dat"; on disconnect it clears
 * the flag and the reference. Both callbacks then call getRepeatMode.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Variant cache service connection; has the service load the cache file.
final class CacheServiceConnectionAlt implements ServiceConnection {
    final Radio91815 radio;

    CacheServiceConnectionAlt(Radio91815 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.isCacheBound = true;
        radio.audioCacheService.queueLoad("Radio91815_cache.dat");
        radio.getRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.isCacheBound = false;
        // A null reference here marks the service as gone for any code that reads it.
        radio.audioCacheService = null;
        radio.getRepeatMode();
    }
}
