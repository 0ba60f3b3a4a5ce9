package com.galrilio.muzicaortodoxa;

/**
 * State of one entry of the audio cache, broadcast by name in STATUS_CHANGE.
 */
public enum CacheState {
	/**
	 * Saved and broadcast by name: renaming a constant makes old JSON fail to load.
	 */
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
}
