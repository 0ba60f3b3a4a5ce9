package com.galrilio.muzicaortodoxa;

/**
 * Broadcasts each state change of a map the audio cache loader brought in, as STATUS_CHANGE.
 */
final class CacheLoaderListener implements CacheListener {

	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	CacheLoaderListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onCacheChanged(String uri, CacheState status) {
		// Each setStatus on the loaded map gives one STATUS_CHANGE broadcast.
		receiver.service.broadcastStatusChange(uri, status);
	}
}
