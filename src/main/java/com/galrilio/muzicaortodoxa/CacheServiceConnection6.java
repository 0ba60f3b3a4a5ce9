/*
 * Binds Radio91820 to AudioCacheService. On connect it stores the service, sets hasNowPlaying and
 * queues a load of the activity's cache file. On disconnect it clears both.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6
    implements ServiceConnection
{
    final Radio91820 activity;

    CacheServiceConnection6(Radio91820 radio91820)
    {
        activity = radio91820;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.hasNowPlaying = true;
        // The file name is fixed for this activity class, so every connection queues the same
        // store.
        activity.audioCacheService.queueLoad("Radio91820_cache.dat");
        activity.getDefaultPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.hasNowPlaying = false;
        // Nulled so code that checks audioCacheService for null stops using the lost service.
        activity.audioCacheService = null;
        activity.getDefaultPlaybackMode();
    }
}
