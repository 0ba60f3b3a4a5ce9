/*
 * Reconciles the cache service's per-track state with the activity's playlist in the background.
 * Tracked items lose their cached flag, and queued ones start downloading when auto caching is on.
 * While the player service holds this playlist, its current item gets its live status and stale
 * playing or streaming entries are stopped. onPostExecute redraws the list if anything changed.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Syncs existing tracked cache state for the currently displayed playlist.
 */
final class CacheSyncTask5 extends AsyncTask
{
	/**
	 * Must be set before execute, since every step reads the activity's playlist and services
	 * through it.
	 */
	Radio91828 owner;

	/**
	 * Walk the playlist and reconcile cache state with the current UI and player state.
	 */
	@Override
	protected final Object doInBackground(Object[] inputParameters)
	{
		// With no playlist or no cache service there is nothing to reconcile, so the result is
		// false and the list is not redrawn.
		if (owner.playlist == null || owner.audioCacheService == null)
		{
			if (owner.playlist != null)
			{
				AudioCacheService service = owner.audioCacheService;
			}
			return new Boolean(false);
		}
		boolean changed = false;
		boolean keepDownloads = CacheSettings.isProtectionEnabled();
		boolean preloadEnabled = CacheSettings.isAutoCacheEnabled();
		if (owner.audioService != null)
		{
			boolean ownsPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
			boolean useCurrentItem = ownsPlaylist;
			AudioItem candidate;
			if (useCurrentItem)
			{
				candidate = owner.audioService.getCurrentItem();
			}
			else
			{
				// isCurrent only counts together with ownsPlaylist below, so the empty item just
				// fills the slot when the service holds another playlist.
				candidate = AudioItem.empty();
			}
			AudioItem currentItem = candidate;
			int count = owner.playlist.size();
			for (int index = 0; index < count && !isCancelled(); ++index)
			{
				AudioItem entry = owner.playlist.getItem(index);
				if (entry != null)
				{
					String id = entry.getUri();
					boolean isCurrent = entry.isSameAs(currentItem);
					if (owner.audioCacheService.isTracked(id))
					{
						CacheItem cacheItem = owner.audioCacheService.getItem(id);
						// Example: with protection on and current index 2, only the URI at index 2
						// keeps its cached flag; with protection off, every tracked cached item is
						// cleared.
						if (cacheItem.isCached() && (!keepDownloads || !id.equals(owner.playlist.getUriAt(owner.playlist.getCurrentIndex()))))
						{
							owner.audioCacheService.setCached(id, false);
							changed = true;
						}
						CacheState state = cacheItem.getState();
						if (preloadEnabled && state == CacheState.QUEUED)
						{
							if (entry.isCacheable() && !entry.getTrackType().isLocal())
							{
								// Starting a download does not set changed, so a download alone
								// does not redraw the list.
								owner.audioCacheService.download(entry.getUri(), false, false);
							}
						}
						else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!ownsPlaylist || !isCurrent))
						{
							owner.audioCacheService.setStatus(id, CacheState.STOPPED);
							changed = true;
						}
					}
					if (ownsPlaylist && isCurrent)
					{
						if (owner.audioService.isPlaying())
						{
							if (owner.audioService.isStreaming())
							{
								owner.audioCacheService.setStatus(id, CacheState.STREAMING);
								changed = true;
							}
							else
							{
								owner.audioCacheService.setStatus(id, CacheState.PLAYING);
								changed = true;
							}
						}
						else if (owner.audioService.isPaused())
						{
							owner.audioCacheService.setStatus(id, CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
		}
		else
		{
			int count = owner.playlist.size();
			for (int index = 0; index < count && !isCancelled(); ++index)
			{
				AudioItem entry = owner.playlist.getItem(index);
				if (entry != null)
				{
					String id = entry.getUri();
					if (owner.audioCacheService.isTracked(id) && owner.audioCacheService.getItem(id).isCached() && (!keepDownloads || !id.equals(owner.playlist.getUriAt(owner.playlist.getCurrentIndex()))))
					{
						owner.audioCacheService.setCached(id, false);
						changed = true;
					}
				}
			}
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object inputParameters)
	{
		Boolean changed = (Boolean) inputParameters;
		// Redraws only when the pass changed something and the task was not cancelled.
		if (!isCancelled() && changed.booleanValue())
		{
			BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
}
