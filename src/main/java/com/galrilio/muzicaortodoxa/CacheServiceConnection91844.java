/*
 * Keeps Radio91844's link to the audio cache service: connect stores the service, sets
 * listenerAttached and queues loading of the activity's own cache file, and disconnect clears both
 * the flag and the reference.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection91844
    implements ServiceConnection
{

    final Radio91844 activity;

    CacheServiceConnection91844(Radio91844 radio91844)
    {
        activity = radio91844;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.listenerAttached = true;
        // The file name carries the activity's class name, which keeps this cache apart from the
        // one Radio91845 loads.
        activity.audioCacheService.queueLoad("Radio91844_cache.dat");
        activity.getPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.listenerAttached = false;
        // The service is dropped after the flag is cleared, on disconnect.
        activity.audioCacheService = null;
        activity.getPlaybackMode();
    }
}
