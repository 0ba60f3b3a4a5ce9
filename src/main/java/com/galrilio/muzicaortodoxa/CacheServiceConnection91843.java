/*
 * Tracks the binding of the audio cache service for Radio91843. On connect it stores the service,
 * sets preProcessDone and queues a load of "Radio91843_cache.dat". On disconnect it clears both
 * again.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection91843 implements ServiceConnection {
    final Radio91843 radio;

    CacheServiceConnection91843(Radio91843 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or this cast
        // throws ClassCastException.
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.preProcessDone = true;
        radio.cacheService.queueLoad("Radio91843_cache.dat");
        radio.getRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.preProcessDone = false;
        radio.cacheService = null;
        radio.getRepeatMode();
    }
}
