/*
 * Handles the Radio91834 activity's binding to the audio cache service. On connect it keeps the
 * service, sets cacheReady and queues loading of that activity's own cache file. On disconnect it
 * resets both, and each callback then calls getSavedRepeatMode.
 */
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

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.cacheReady = true;
        radio.audioCacheService.queueLoad("Radio91834_cache.dat");
        radio.getSavedRepeatMode();
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.cacheReady = false;
        radio.audioCacheService = null;
        radio.getSavedRepeatMode();
    }

    final Radio91834 radio;
}
