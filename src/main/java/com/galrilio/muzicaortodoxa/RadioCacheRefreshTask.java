/*
 * Runs in the background over the playlist and brings each item's cache record in line with the
 * player: it resets cached flags, starts preload downloads, and marks the current item as
 * streaming, playing, paused or stopped. doInBackground returns whether any record changed, and
 * onPostExecute uses that result on the UI thread to refresh the list adapter. Each loop checks
 * isCancelled before every item, so a cancel ends the scan early with whatever changes were
 * already made.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RadioCacheRefreshTask extends AsyncTask {
	Radio91830 radio;

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		int size;
		int i = 0;
		boolean changed = false;
		// Without a playlist or a cache service nothing is scanned and false is returned.
		if (radio.playlist != null && radio.audioCacheService != null) {
			boolean cacheEnabled = CacheSettings.isProtectionEnabled();
			boolean preloadEnabled = CacheSettings.isAutoCacheEnabled();
			// With no audio service there is no current item, so only the cached flags are reset.
			if (radio.audioService == null) {
				size = radio.playlist.size();
				while (i < size) {
					if (isCancelled())
						break;
					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String cacheKey = item.getUri();
						// An item marked cached is reset unless protection is on and it is the
						// current track.
						if ((radio.audioCacheService.isTracked(cacheKey)
								&& radio.audioCacheService.getItem(cacheKey)
										.isCached() && (!cacheEnabled || !cacheKey
								.equals(
										radio.playlist.getUriAt(radio.playlist.getCurrentIndex()))))) {
							radio.audioCacheService.setCached(cacheKey, false);
							changed = true;
						}
					}
					i++;
				}
			} else {
				// When the service plays another playlist, currentItem is AudioItem.empty(); every
				// status change below for the current item also requires playlistsMatch.
				boolean playlistsMatch = radio.playlist.matches(radio.audioService
						.getPlaylist());
				AudioItem currentItem = playlistsMatch ? radio.audioService.getCurrentItem()
						: AudioItem.empty();
				size = radio.playlist.size();
				while (i < size) {
					if (isCancelled())
						break;
					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String cacheKey = item.getUri();
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (radio.audioCacheService.isTracked(cacheKey)) {
							CacheItem cacheItem = radio.audioCacheService
									.getItem(cacheKey);
							CacheState state;
							// A cached item keeps its flag only when protection is on and its URI
							// is the playlist's current one; for example, with protection off
							// every cached item is reset.
							if (cacheItem.isCached()
									&& (!cacheEnabled || !cacheKey.equals(
											radio.playlist.getUriAt(radio.playlist.getCurrentIndex())))) {
								radio.audioCacheService.setCached(cacheKey,
										false);
								changed = true;
							}
							state = cacheItem.getState();
							// Only QUEUED items start a download, and only if cacheable and not
							// local. Otherwise a PLAYING or STREAMING record is set to STOPPED
							// unless it is the service's current item.
							if (preloadEnabled
									&& state == CacheState.QUEUED) {
								if (item.isCacheable()
										&& !item.getTrackType().isLocal()) {
									radio.audioCacheService.download(
											item.getUri(), false, false);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!playlistsMatch || !isCurrentItem)) {
								radio.audioCacheService.setStatus(cacheKey,
										CacheState.STOPPED);
								changed = true;
							}
						}
						// This step comes after the stop step, so the current item ends as
						// STREAMING, PLAYING or PAUSED; if the player is neither playing nor
						// paused its status is left as it was.
						if (playlistsMatch && isCurrentItem) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(
											cacheKey, CacheState.STREAMING);
									changed = true;
								} else {
									radio.audioCacheService.setStatus(cacheKey,
											CacheState.PLAYING);
									changed = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(cacheKey,
										CacheState.PAUSED);
								changed = true;
							}
						}
					}
					i++;
				}
			}
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		// A cancelled task never touches the adapter, even if records changed.
		if (!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
