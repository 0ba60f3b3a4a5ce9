package com.galrilio.muzicaortodoxa;

/**
 * One entry of the audio cache: the track's URI, its local file, whether that file is complete,
 * the entry's state and the download's progress in percent.
 */
public class CacheItem {

	/**
	 * Shared by every lookup of an unknown URI; a write to it would show in all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	final String uri;
	String filePath = "";
	boolean cached;
	CacheState state = CacheState.NONE;
	int progress;

	CacheItem(String uri) {
		this.uri = uri;
	}

	/** The entry of a track the cache does not know. */
	public static CacheItem empty() {
		return EMPTY;
	}

	public CacheState getState() {
		return state;
	}

	public boolean isCached() {
		return cached;
	}
}
