/*
 * Runs in the background to match the cache service's per-item entries to the player's state for
 * this activity's playlist, and reports whether it changed any. Each tracked, cached item has its
 * cached flag cleared. With a player bound, queued items may also start downloading, stale PLAYING
 * or STREAMING entries are set to STOPPED, and the current item takes the player's live state.
 * onPostExecute then redraws the list if needed.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateUpdateTask extends AsyncTask {
    /**
     * Must be set before execute(); the constructor leaves it null and doInBackground uses it
     * directly.
     */
    Radio91837 activity;

    CacheStateUpdateTask() {
    }

    protected final Object doInBackground(Object[] params) {
        boolean hadChanges = false;
        // With no playlist or no cache service, nothing is touched and false is returned.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Read once per run; a settings change during the loop is seen on the next run.
            boolean deleteAfterPlayback = CacheSettings.isProtectionEnabled();
            boolean keepQueued = CacheSettings.isAutoCacheEnabled();
            if (activity.audioService != null) {
                // Only when the player holds this same playlist can an item count as current;
                // otherwise every item is compared with AudioItem.empty().
                boolean matchesCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = matchesCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // Checks isCancelled() before each item, so cancel() stops the loop between items
                // and keeps earlier changes.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem current = activity.playlist.getItem(i);
                    if (current != null) {
                        String media = current.getUri();
                        boolean sameAsCurrent = current.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(media)) {
                            CacheItem item = activity.audioCacheService.getItem(media);
                            boolean cached = item.isCached();
                            // With protection on, only the item at the playlist's current index
                            // keeps its cached flag. Example: current index 1, items 0, 1 and 2
                            // all cached: 0 and 2 are cleared, 1 is kept.
                            boolean protectedAuto = cached && deleteAfterPlayback && media.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()));
                            if (cached && !protectedAuto) {
                                activity.audioCacheService.setCached(media, false);
                                hadChanges = true;
                            }

                            CacheState state = item.getState();
                            boolean queued = state == CacheState.QUEUED;
                            // A QUEUED entry with auto-cache on is downloaded only if it is
                            // cacheable and not local. It skips the STOPPED reset, so it stays
                            // queued.
                            if (keepQueued && queued) {
                                if (current.isCacheable() && !current.getTrackType().isLocal()) {
                                    activity.audioCacheService.download(current.getUri(), false, false);
                                }
                            } else {
                                // Live states survive only on the player's current item; anywhere
                                // else they fall back to STOPPED.
                                if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!matchesCurrentPlaylist || !sameAsCurrent)) {
                                    activity.audioCacheService.setStatus(media, CacheState.STOPPED);
                                    hadChanges = true;
                                }
                            }
                        }

                        // Set even for an untracked current item. Playing gives STREAMING or
                        // PLAYING, paused gives PAUSED, and any other player state leaves the
                        // entry as it is.
                        if (matchesCurrentPlaylist && sameAsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(media, CacheState.STREAMING);
                                    hadChanges = true;
                                } else {
                                    activity.audioCacheService.setStatus(media, CacheState.PLAYING);
                                    hadChanges = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(media, CacheState.PAUSED);
                                hadChanges = true;
                            }
                        }
                    }
                }
            } else {
                // Fallback when audio service is not connected yet
                int count = activity.playlist.size();
                // Without a player there is no current item to compare, so only the cached-flag
                // rule runs.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem current = activity.playlist.getItem(i);
                    if (current != null) {
                        String media = current.getUri();
                        if (activity.audioCacheService.isTracked(media)) {
                            CacheItem item = activity.audioCacheService.getItem(media);
                            boolean cached = item.isCached();
                            boolean protectedAuto = cached && deleteAfterPlayback && media.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()));
                            if (cached && !protectedAuto) {
                                activity.audioCacheService.setCached(media, false);
                                hadChanges = true;
                            }
                        }
                    }
                }
            }
        } else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
        }

        return Boolean.valueOf(hadChanges);
    }

    protected final void onPostExecute(Object result) {
        Boolean hadChanges = (Boolean) result;
        // A cancelled task never redraws; the cast needs the list adapter to be a BaseAdapter.
        if (!isCancelled() && hadChanges.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    protected final void onCancelled() {
    }
}
