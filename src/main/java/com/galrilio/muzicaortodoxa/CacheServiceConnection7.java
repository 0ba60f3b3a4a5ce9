/*
 * Binds a Radio91826 to the audio cache service. On connect it stores the service, marks it bound,
 * queues a load of this screen's cache file and reads the playback mode. On disconnect it clears
 * both fields and reads the mode again.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection
{

    final Radio91826 radio;

    CacheServiceConnection7(Radio91826 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.audioCacheServiceBound = true;
        radio.audioCacheService.queueLoad("Radio91826_cache.dat");
        radio.getPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.audioCacheServiceBound = false;
        radio.audioCacheService = null;
        radio.getPlaybackMode();
    }
}
