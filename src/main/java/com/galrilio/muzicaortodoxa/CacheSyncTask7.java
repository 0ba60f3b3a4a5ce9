/*
 * Brings cache entries for the activity's playlist in line with the audio service off the UI
 * thread, then refreshes the list if anything changed. For each tracked item doInBackground clears
 * cached flags, queues downloads when auto caching is on and stops items that are no longer
 * current; the current item then takes its status from the service. Without an audio service only
 * cached flags are handled. The Boolean result reaches onPostExecute on the UI thread.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask7 extends AsyncTask {
	/**
	 * Must be set before execute, since both callbacks read it without a null check.
	 */
	Radio91846    activity;
	@Override
	protected final Object doInBackground(Object[] unused) {
		boolean changed = false;
		if (activity.playlist != null && activity.audioCacheService != null) {
			final boolean is_playel_cache_on = CacheSettings.isProtectionEnabled();
			final boolean is_playel_auto_delete_on = CacheSettings.isAutoCacheEnabled();
			if (activity.audioService != null) {
				final boolean say_same_playel = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// The service's current item is used only when the service holds this same
				// playlist.
				final AudioItem say_now_playeling_current_item = say_same_playel ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int elm_count = activity.playlist.size();
				// Cancellation is checked between items; AsyncTask then calls onCancelled instead
				// of onPostExecute, so a partial result triggers no refresh.
				for (int i = 0; i < elm_count && !this.isCancelled(); ++i) {
					final AudioItem elm_item = activity.playlist.getItem(i);
					if (elm_item != null) {
						final String elm_key = elm_item.getUri();
						final boolean is_current_item = elm_item.isSameAs(say_now_playeling_current_item);
						if (activity.audioCacheService.isTracked(elm_key)) {
							final CacheItem elm_cache_item = activity.audioCacheService.getItem(elm_key);
							if (elm_cache_item.isCached()) {
								// A cached track keeps its flag only while protection is on and the
								// track is the current one; otherwise the flag is cleared.
								final boolean is_track_locked = is_playel_cache_on && elm_key.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()));
								if (!is_track_locked) {
									activity.audioCacheService.setCached(elm_key, false);
									changed = true;
								}
							}
							final CacheState elm_status = elm_cache_item.getState();
							if (is_playel_auto_delete_on && elm_status == CacheState.QUEUED) {
								// With auto caching on, a queued item is downloaded when it is
								// cacheable and not packaged with the app.
								if (elm_item.isCacheable() && !elm_item.getTrackType().isLocal()) {
									activity.audioCacheService.download(elm_item.getUri(), false, false);
								}
							}
							else if (elm_status == CacheState.PLAYING || elm_status == CacheState.STREAMING) {
								// Items that are no longer the current one of this playlist are stopped
								if (!say_same_playel || !is_current_item) {
									activity.audioCacheService.setStatus(elm_key, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// This check sits outside the isTracked test, so the current item's status
						// is set from the service even when isTracked returned false.
						if (say_same_playel && is_current_item) {
							if (activity.audioService.isPlaying()) {
								// A playing item becomes STREAMING or PLAYING by isStreaming, a
								// paused one PAUSED; otherwise its status is left unchanged.
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(elm_key, CacheState.STREAMING);
									changed = true;
								}
								else {
									activity.audioCacheService.setStatus(elm_key, CacheState.PLAYING);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(elm_key, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else {
				// With no service to compare against, only the cached-flag rule applies.
				final int elm_count = activity.playlist.size();
				for (int i = 0; i < elm_count && !this.isCancelled(); ++i) {
					final AudioItem elm_item = activity.playlist.getItem(i);
					if (elm_item != null) {
						final String elm_key = elm_item.getUri();
						if (activity.audioCacheService.isTracked(elm_key)) {
							final CacheItem elm_cache_item = activity.audioCacheService.getItem(elm_key);
							if (elm_cache_item.isCached()) {
								final boolean is_track_locked = is_playel_cache_on && elm_key.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()));
								if (!is_track_locked) {
									activity.audioCacheService.setCached(elm_key, false);
									changed = true;
								}
							}
						}
					}
				}
			}
		}
		// Boxed for AsyncTask's raw Object result and unboxed in onPostExecute.
		return (Object)new Boolean(changed);
	}
	@Override
	protected final void onCancelled() {
	}
	@Override
	protected final void onPostExecute(Object data) {
		final Boolean changed = (Boolean)data;
		if (!this.isCancelled()) {
			if (changed) {
				// Redraws the rows so changed cache states become visible.
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
