package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Radio91852 to the cache service and starts loading the station's own cache file as soon as
 * it connects.
 */
final class PlaylistConnection implements ServiceConnection {
    PlaylistConnection(Radio91852 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        radio.service = (AudioCacheService)((ServiceBinder)ibinder).getService();
        // Ready is set before the load is queued.
        radio.audioServiceReady = true;
        // Each station loads its own cache file, named after its activity.
        radio.service.queueLoad("Radio91852_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        radio.audioServiceReady = false;
        // Cleared along with the flag, so later code finds no service rather than a disconnected
        // one.
        radio.service = null;
    }

    final Radio91852 radio;
}
