/*
 * Keeps Radio91845's link to the audio cache service, using the resumed flag to mark it bound:
 * connect stores the service and queues its cache file load, and disconnect clears flag and
 * reference.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection91845 implements ServiceConnection {

    final Radio91845 activity;

    CacheServiceConnection91845(Radio91845 radio91845){
        activity = radio91845;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.resumed = true;
        // The file is named after this activity, so it does not share a cache file with
        // Radio91844.
        activity.audioCacheService.queueLoad("Radio91845_cache.dat");
        activity.getRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.resumed = false;
        // The service is dropped after the flag is cleared, on disconnect.
        activity.audioCacheService = null;
        activity.getRepeatMode();
    }
}
