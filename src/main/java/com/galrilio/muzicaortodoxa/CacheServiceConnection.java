/*
 * Connection callbacks for the audio cache service of a Radio91848 activity. On connect the
 * service is stored, audioCacheBound is set and loading of Radio91848_cache.dat is queued. On
 * disconnect the flag is cleared and the reference nulled, so other code must test the reference
 * before use.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
    implements ServiceConnection
{
    CacheServiceConnection(Radio91848 activity)
    {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.audioCacheBound = true;
        activity.audioCacheService.queueLoad("Radio91848_cache.dat");
        Radio91848 owner = activity;
        activity.getRepeatMode();
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        activity.audioCacheBound = false;
        activity.audioCacheService = null;
        Radio91848 owner = activity;
        activity.getRepeatMode();
    }

    final Radio91848 activity;
}
