package com.galrilio.muzicaortodoxa;

/**
 * Told when an entry of the audio cache changes state.
 */
public interface CacheListener {
	/**
	 * Called by AudioCacheMap.setStatus after the new state is stored, only while a listener is
	 * set.
	 */
	void onCacheChanged(String uri, CacheState status);
}
