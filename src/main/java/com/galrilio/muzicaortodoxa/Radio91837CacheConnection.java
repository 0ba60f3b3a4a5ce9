/*
 * Holds the binding to the cache service for Radio91837. On connect it stores the service, sets
 * secondaryServiceConnected, queues loading of this screen's cache file and rereads the repeat
 * mode. On disconnect it clears the reference and flag and rereads the repeat mode again.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91837CacheConnection
implements ServiceConnection {
    final Radio91837 radio;

    Radio91837CacheConnection(Radio91837 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
        this.radio.secondaryServiceConnected = true;
        this.radio.audioCacheService.queueLoad("Radio91837_cache.dat");
        this.radio.readRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.radio.secondaryServiceConnected = false;
        this.radio.audioCacheService = null;
        this.radio.readRepeatMode();
    }
}
