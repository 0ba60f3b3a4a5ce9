/*
 * Binds the activity to the cache service: on connect it stores the service, marks it bound and
 * queues loading of this activity's cache file; on disconnect it clears both, so callers that
 * check the reference see no service.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9 implements ServiceConnection
{
	final Radio91829 radio;

	CacheServiceConnection9(Radio91829 owner)
	{
		radio = owner;
	}

	/**
	 * Keep a reference to the cache service and queue loading of its cache file.
	 */
	@Override
	public final void onServiceConnected(ComponentName inputParameters, IBinder serviceBinder)
	{
		// The cast requires the binder to be a ServiceBinder handed out by the cache service.
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).getService();
		radio.cacheServiceBound = true;
		radio.audioCacheService.queueLoad("Radio91829_cache.dat");
		Radio91829 activity = radio;
		activity.getRepeatMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName inputParameters)
	{
		radio.cacheServiceBound = false;
		radio.audioCacheService = null;
		Radio91829 activity = radio;
		activity.getRepeatMode();
	}
}
