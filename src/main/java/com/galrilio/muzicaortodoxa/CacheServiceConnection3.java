/*
 * Bind callback for the cache service on Radio91814: on connect it takes the service from the
 * binder, sets audioServiceReady and queues loading of "Radio91814_cache.dat"; on disconnect it
 * clears the flag and the reference. Both callbacks then call getDefaultRepeatMode.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Attaches to the cache service and has it load the cache file.
final class CacheServiceConnection3 implements ServiceConnection {
    final Radio91814 radio;

    CacheServiceConnection3(Radio91814 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.audioServiceReady = true;
        radio.audioCacheService.queueLoad("Radio91814_cache.dat");
        radio.getDefaultRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.audioServiceReady = false;
        // CacheSyncTaskAlt checks this reference for null before it touches the cache.
        radio.audioCacheService = null;
        radio.getDefaultRepeatMode();
    }
}
