package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt3
    implements ServiceConnection
{

    CacheServiceConnectionAlt3(Radio91834 radio)
    {
        this.radio = radio;
    }

    /**
     * Queues loading of this activity's own cache file once the service binds.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.cacheServiceBound = true;
        radio.cacheService.queueLoad("Radio91834_cache.dat");
        Radio91834.getSavedRepeatMode();
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.cacheServiceBound = false;
        // Cached state is dropped on disconnect to avoid showing stale entries.
        Radio91834.clearCacheState(radio);
        Radio91834.getSavedRepeatMode();
    }

    final Radio91834 radio;
}
