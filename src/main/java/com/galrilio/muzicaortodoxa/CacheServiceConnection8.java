/*
 * Keeps the activity's cache service fields in step with the binding. On connect it stores the
 * service, marks it active, queues a load of the activity's cache file and calls
 * currentPlaybackMode; on disconnect it clears both fields and calls currentPlaybackMode again.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Cache service connection
final class CacheServiceConnection8 implements ServiceConnection {
    final Radio91828 radio;

    CacheServiceConnection8(Radio91828 r) {
        radio = r;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.audioServiceActive = true;

        // The load is only queued here, so cache records may not be ready yet when this method
        // returns.
        radio.audioCacheService.queueLoad("Radio91828_cache.dat");

        radio.currentPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.audioServiceActive = false;
        // Set to null so code that checks the field stops using a service that is gone.
        radio.audioCacheService = null;

        radio.currentPlaybackMode();
    }
}
