/*
 * Tracks the radio activity's binding to the audio cache service. On connect it stores the
 * service, marks caching enabled and queues loading of this activity's cache file. On disconnect
 * it clears the flag and the reference, and both callbacks end by calling getRepeatMode on the
 * radio.
 */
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

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.cachingEnabled = true;
        radio.audioCacheService.queueLoad("Radio91833_cache.dat");
        radio.getRepeatMode();
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.cachingEnabled = false;
        radio.audioCacheService = null;
        radio.getRepeatMode();
    }

    final Radio91833 radio;
}
