/*
 * Keeps the activity's link to the cache service. On connect it stores the service, sets ready and
 * queues the activity's cache file to load; on disconnect it clears both; each change ends by
 * calling currentRepeatMode, whose result is discarded.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection for the cache/download service.
 */
final class Radio91822CacheConnection implements ServiceConnection {
    final Radio91822 radio;

    Radio91822CacheConnection(Radio91822 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder holding an AudioCacheService, or the cast throws.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        radio.ready = true;
        radio.audioCacheService.queueLoad("Radio91822_cache.dat");

        radio.currentRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.ready = false;
        radio.audioCacheService = null;

        radio.currentRepeatMode();
    }
}
