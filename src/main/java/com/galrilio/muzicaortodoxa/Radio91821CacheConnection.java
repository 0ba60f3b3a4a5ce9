/*
 * Keeps the activity's link to the cache service. On connect it stores the service, sets listening
 * and queues the activity's cache file to load; on disconnect it clears both fields; each change
 * ends by calling getDefaultPlaybackMode.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection for the cache/download service.
 */
final class Radio91821CacheConnection implements ServiceConnection {
    final Radio91821 radio;

    Radio91821CacheConnection(Radio91821 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder holding an AudioCacheService, or the cast throws.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        radio.listening = true;
        radio.audioCacheService.queueLoad("Radio91821_cache.dat");

        radio.getDefaultPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.listening = false;
        radio.audioCacheService = null;

        radio.getDefaultPlaybackMode();
    }
}
