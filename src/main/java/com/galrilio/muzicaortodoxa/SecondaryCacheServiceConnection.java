/*
 * Tracks the Radio91842 activity's cache-service binding: on connect it stores the service, sets
 * cacheBound and queues the activity's cache file; on disconnect it clears both.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryCacheServiceConnection
        implements ServiceConnection {

    final Radio91842 radio;

    SecondaryCacheServiceConnection(Radio91842 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder, or the cast throws.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
                .getService();
        radio.cacheBound = true;

        radio.audioCacheService.queueLoad("Radio91842_cache.dat");

        // Called for its side effects only; the returned mode is discarded.
        radio.getPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheBound = false;

        radio.audioCacheService = null;

        radio.getPlaybackMode();
    }
}
