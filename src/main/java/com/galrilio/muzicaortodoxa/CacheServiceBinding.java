/*
 * Binds a Radio91849 activity to the audio cache service. Connecting stores the service, sets
 * audioCacheBound and queues a load of the activity's own cache file. Disconnecting clears the
 * flag and sets audioCacheService to null, so code that uses the service must check it for null.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceBinding
    implements ServiceConnection
{

    CacheServiceBinding(Radio91849 activity)
    {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.audioCacheBound = true;
        activity.audioCacheService.queueLoad("Radio91849_cache.dat");
        Radio91849 owner = activity;
        activity.getPlaybackMode();
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        activity.audioCacheBound = false;
        activity.audioCacheService = null;
        Radio91849 owner = activity;
        activity.getPlaybackMode();
    }

    final Radio91849 activity;
}
