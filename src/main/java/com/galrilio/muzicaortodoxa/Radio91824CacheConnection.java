/*
 * Tracks the audio cache service binding for Radio91824 by setting or clearing
 * radio.audioCacheService and serviceBound, then calls getPlaybackMode() and ignores its result.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91824CacheConnection implements ServiceConnection {
    final Radio91824 radio;

    Radio91824CacheConnection(Radio91824 radio) {
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder that wraps an AudioCacheService, or these casts throw
        // ClassCastException.
        this.radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.radio.serviceBound = true;
        this.radio.audioCacheService.queueLoad("Radio91824_cache.dat");
        this.radio.getPlaybackMode();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.radio.serviceBound = false;
        this.radio.audioCacheService = null;
        this.radio.getPlaybackMode();
    }
}
