package com.galrilio.muzicaortodoxa;

/**
 * The audio cache as its users see it: an entry per track URI with its local file, state and
 * download progress. AudioCacheMap holds the entries; AudioCacheService passes the calls on to
 * the map it has loaded.
 */
public interface PendingLoad {
	/**
	 * Entries are keyed by the track URI as AudioItem.getUri gives it; PlaylistAdapter resolves
	 * cached files that way.
	 */
	boolean isTracked(String uri);

	boolean isDownloaded(String uri);

	CacheState getStatus(String uri);

	String getFilePath(String uri);

	void setListener(CacheListener listener);

	void setFilePath(String uri, String filePath);

	void setProgress(String uri, int progress);

	/**
	 * Progress and state are set together in one call, for a download step that changes both.
	 */
	void setProgressAndStatus(String uri, int progress, CacheState status);

	void setStatus(String uri, CacheState status);

	String getDisplayName(String uri);

	CacheItem getItem(String uri);

	String getCacheDirectory();

	void setCached(String uri, boolean isCached);

	/** The local file a track's download goes to. */
	String resolvePath(String uri);
}
