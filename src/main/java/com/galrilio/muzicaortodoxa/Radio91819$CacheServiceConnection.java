/*
 * Connect stores the cache service in the activity, sets cacheBound and queues loading of this
 * screen's cache file; disconnect clears the flag and the reference so callers see the service as
 * gone.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Takes the bound audio cache service and has it load this activity's cache.
 */
final class Radio91819$CacheServiceConnection implements ServiceConnection
{
    final Radio91819 activity;

    Radio91819$CacheServiceConnection(Radio91819 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheBound = true;
        // The load is queued on each connect, so a rebind queues the same file again.
        activity.cacheService.queueLoad("Radio91819_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
        activity.cacheBound = false;
        activity.cacheService = null;
    }
}
