/*
 * Stores the bound cache service on Radio91831, sets isCacheServiceBound, and asks the service to
 * queue loading of Radio91831_cache.dat. On disconnect the flag and the service reference are both
 * cleared, so callers must null-check audioCacheService.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioCacheServiceConnection implements ServiceConnection {
	final Radio91831 radio;

	RadioCacheServiceConnection(Radio91831 r) {
		radio = r;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
				.getService();
		radio.isCacheServiceBound = true;
		radio.audioCacheService.queueLoad("Radio91831_cache.dat");
		radio.getRepeatMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		radio.isCacheServiceBound = false;
		radio.audioCacheService = null;
		radio.getRepeatMode();
	}
}
