/*
 * Handles the cache service binding for the activity. On connect it stores the service, sets
 * pendingPlayback and queues loading of this station's cache file. On disconnect it clears both.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91811CacheServiceConnection implements ServiceConnection {
    Radio91811CacheServiceConnection(Radio91811 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder must be a ServiceBinder that wraps an AudioCacheService, or these casts throw
        // ClassCastException.
        radio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.pendingPlayback = true;
        radio.cacheService.queueLoad("Radio91811_cache.dat");
        radio.getPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        radio.pendingPlayback = false;
        radio.cacheService = null;
        radio.getPlaybackMode();
    }

    final Radio91811 radio;
}
