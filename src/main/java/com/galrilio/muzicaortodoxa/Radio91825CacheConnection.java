/*
 * Tracks the audio cache service binding for Radio91825 by setting or clearing
 * radio.audioCacheService and serviceStarted, then calls getPlaybackMode() and ignores its result.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91825CacheConnection implements ServiceConnection {
    final Radio91825 radio;

    Radio91825CacheConnection(Radio91825 radio) {
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder that wraps an AudioCacheService, or these casts throw
        // ClassCastException.
        this.radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.radio.serviceStarted = true;
        // The load queued here uses the Radio91825 cache file name.
        this.radio.audioCacheService.queueLoad("Radio91825_cache.dat");
        this.radio.getPlaybackMode();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.radio.serviceStarted = false;
        this.radio.audioCacheService = null;
        this.radio.getPlaybackMode();
    }
}
