package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the cache service reference and loads the saved cache list when bound.
 */
final class Radio91835CacheConnection implements ServiceConnection {
    final Radio91835 radio;

    Radio91835CacheConnection(Radio91835 param) {
        super();
        this.radio = param;
    }

    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
        this.radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.radio.cacheServiceBound = true;
        // The file name ties the saved cache list to this screen.
        this.radio.audioCacheService.queueLoad("Radio91835_cache.dat");
        Radio91835.access$4400();
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
        this.radio.cacheServiceBound = false;
        // access$7100 runs on disconnect before access$4400.
        Radio91835.access$7100(this.radio);
        Radio91835.access$4400();
    }
}
