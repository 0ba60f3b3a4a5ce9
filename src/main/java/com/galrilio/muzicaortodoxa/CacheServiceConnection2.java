/*
 * Follows the binding to the audio cache service for a Radio91850. On connect it stores the
 * service, sets initialized, queues loading of its cache file and rereads the playback mode. On
 * disconnect it clears both fields and rereads the mode again.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {

    final Radio91850 activity;

    CacheServiceConnection2(Radio91850 radio) {
        super();
        activity = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.initialized = true;
        activity.audioCacheService.queueLoad("Radio91850_cache.dat");
        activity.readPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.initialized = false;
        activity.audioCacheService = null;
        activity.readPlaybackMode();
    }
}
