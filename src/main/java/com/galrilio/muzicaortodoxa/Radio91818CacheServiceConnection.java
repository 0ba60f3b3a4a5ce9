/*
 * Keeps the activity's cache-service reference and audioCacheBound flag in step with the binding.
 * On connect it also queues loading of this activity's own cache file. Both callbacks end by
 * calling getCurrentRepeatMode.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91818CacheServiceConnection implements ServiceConnection {
    final Radio91818 activity;

    Radio91818CacheServiceConnection(Radio91818 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The casts need a ServiceBinder that wraps an AudioCacheService, or they throw
        // ClassCastException.
        this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.activity.audioCacheBound = true;
        // Must follow the assignment above, since the call is made through the field.
        this.activity.audioCacheService.queueLoad("Radio91818_cache.dat");
        this.activity.getCurrentRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.audioCacheBound = false;
        this.activity.audioCacheService = null;
        this.activity.getCurrentRepeatMode();
    }
}
