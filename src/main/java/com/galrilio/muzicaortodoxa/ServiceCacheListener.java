package com.galrilio.muzicaortodoxa;

/**
 * Broadcasts each state change of the audio cache service's map as STATUS_CHANGE.
 */
final class ServiceCacheListener implements CacheListener {

	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onCacheChanged(String uri, CacheState status) {
		// Every change is forwarded without filtering, so each one becomes a broadcast.
		service.broadcastStatusChange(uri, status);
	}
}
