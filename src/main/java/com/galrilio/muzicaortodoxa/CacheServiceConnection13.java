/*
 * Keeps Radio91840 linked to its audio cache service. On connect it stores the service from the
 * binder, marks it active, queues a load of the cache file and rereads the sound type. On
 * disconnect it clears the flag and the reference, then rereads the sound type.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection13 implements ServiceConnection {
    final Radio91840 radio;

    CacheServiceConnection13(Radio91840 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
        this.radio.serviceActive = true;
        this.radio.audioCacheService.queueLoad("Radio91840_cache.dat");
        this.radio.getCurrentSoundType();
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.radio.serviceActive = false;
        this.radio.audioCacheService = null;
        this.radio.getCurrentSoundType();
    }
}
