/*
 * Keeps the activity's reference to the audio cache service: connecting stores it, marks it bound
 * and queues loading a cache file; disconnecting clears both.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection15 implements ServiceConnection {
	final Radio91847 activity;

	CacheServiceConnection15(final Radio91847 theActivity) {
		activity = theActivity;
	}	
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		activity.cacheBound = true;
		activity.audioCacheService.queueLoad("Radio91847_cache.dat");
		activity.getPlaybackMode();
	}
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		activity.cacheBound = false;
		// Clearing the reference lets code that null-checks audioCacheService treat the cache as
		// unavailable.
		activity.audioCacheService = null;
		activity.getPlaybackMode();
	}
}
