/*
 * Stores the cache service passed in through the binder, marks it bound, asks it to queue a load
 * of Radio91846_cache.dat and reloads settings. On disconnect it clears both fields and reloads
 * settings again, so code that reads audioCacheService has to handle null.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioCacheServiceConnection2
    implements ServiceConnection
{

    final Radio91846 radio;

    RadioCacheServiceConnection2(Radio91846 radio1)
    {
        radio = radio1;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.cacheServiceBound = true;
        radio.audioCacheService.queueLoad("Radio91846_cache.dat");
        radio.loadSettings();
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.cacheServiceBound = false;
        radio.audioCacheService = null;
        radio.loadSettings();
    }
}
