/*
 * Binds a Radio91827 to the audio cache service. On connect it stores the service, sets
 * playerActive, queues this screen's cache file and reads the playback mode. On disconnect it
 * reverses both fields.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt2 implements ServiceConnection
{

    final Radio91827 radio;

    CacheServiceConnectionAlt2(Radio91827 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        // Here playerActive records that the cache service is bound. It is set before queueLoad
        // and cleared on disconnect.
        radio.playerActive = true;
        radio.audioCacheService.queueLoad("Radio91827_cache.dat");
        radio.getPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.playerActive = false;
        radio.audioCacheService = null;
        radio.getPlaybackMode();
    }
}
