/*
 * Handles the cache service binding for the activity. On connect it stores the service, sets ready
 * and queues loading of this station's cache file. On disconnect it clears ready and the service
 * reference.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91812CacheServiceConnection implements ServiceConnection {
    Radio91812CacheServiceConnection(Radio91812 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder must be a ServiceBinder that wraps an AudioCacheService, or these casts throw
        // ClassCastException.
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.ready = true;
        radio.audioCacheService.queueLoad("Radio91812_cache.dat");
        Radio91812.getRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        radio.ready = false;
        radio.audioCacheService = null;
        Radio91812.getRepeatMode();
    }

    final Radio91812 radio;
}
