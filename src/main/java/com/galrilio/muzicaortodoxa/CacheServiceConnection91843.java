package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and starts loading its saved data from a file with a fixed name.
 */
final class CacheServiceConnection91843 implements ServiceConnection {
    final Radio91843 radio;

    CacheServiceConnection91843(Radio91843 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheBound = true;
        radio.audioCacheService.queueLoad("Radio91843_cache.dat");
        Radio91843.getRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheBound = false;
        // Cache state is cleared when the service drops.
        Radio91843.clearCacheState(radio);
        Radio91843.getRepeatMode();
    }
}
