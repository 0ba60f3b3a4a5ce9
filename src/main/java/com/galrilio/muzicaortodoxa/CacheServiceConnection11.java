package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection11
    implements ServiceConnection
{

    CacheServiceConnection11(Radio91833 radio)
    {
        this.radio = radio;
    }

    /**
     * Starts loading the cache file as soon as the cache service binds.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.cacheServiceBound = true;
        radio.cacheService.queueLoad("Radio91833_cache.dat");
        Radio91833.getSavedRepeatMode();
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.cacheServiceBound = false;
        // Cache state is cleared when the service drops, so stale entries are not shown.
        Radio91833.clearCacheState(radio);
        Radio91833.getSavedRepeatMode();
    }

    final Radio91833 radio;
}
