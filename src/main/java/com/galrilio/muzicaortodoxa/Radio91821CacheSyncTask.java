package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task that syncs cache/download state with the playlist.
 */
final class Radio91821CacheSyncTask extends AsyncTask {
    Radio91821 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // Without a playlist or cache service there is nothing to sync and the result is false.
        if (radio.playlist != null && radio.cacheService != null) {
            boolean autoDelete = SettingsUtils.isAutoDeleteEnabled();
            boolean cacheEnabled = SettingsUtils.isCacheEnabled();
            changed = false;
            if (radio.playerService != null) {
                Playlist playlist = radio.playerService.getPlaylist();
                // Only when the player's playlist belongs to this one can its current item be
                // matched; otherwise an empty item matches nothing.
                boolean samePlaylist = radio.playlist.contains(playlist);
                AudioItem currentItem;
                if (samePlaylist) {
                    currentItem = radio.playerService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int size = radio.playlist.size();
                int i;
                // Checked each pass so a cancel stops the scan between items.
                for (i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getId();
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Untracked ids are skipped for cache cleanup but may still get the
                        // current-item status below.
                        if (radio.cacheService.isTracked(id)) {
                            CacheItem cacheItem = radio.cacheService.getItem(id);
                            if (cacheItem.isCached()) {
                                boolean keep = false;
                                // A cached entry is unmarked unless auto delete is on and the item
                                // is kept cached.
                                if (autoDelete && radio.isKeptCached(id)) {
                                    keep = true;
                                }
                                if (!keep) {
                                    radio.cacheService.setCached(id, false);
                                    changed = true;
                                }
                            }
                            CacheState state = cacheItem.getState();
                            // Queued items start downloading only when caching is on, the item is
                            // cacheable and its source is not available.
                            if (cacheEnabled && state == CacheState.QUEUED) {
                                boolean downloadable = false;
                                if (item.isCacheable()) {
                                    downloadable = !item.getSource().isAvailable();
                                }
                                if (downloadable) {
                                    radio.cacheService.download(item.getId(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                boolean shouldStop = true;
                                if (samePlaylist && isCurrent) {
                                    shouldStop = false;
                                }
                                if (shouldStop) {
                                    radio.cacheService.setStatus(id, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item gets its live status, which overrides the stop above;
                        // stopped or idle players leave it as set.
                        if (samePlaylist && isCurrent) {
                            if (radio.playerService.isPlaying()) {
                                if (radio.playerService.isStreaming()) {
                                    radio.cacheService.setStatus(id, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    radio.cacheService.setStatus(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (radio.playerService.isPaused()) {
                                radio.cacheService.setStatus(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player only the cached-flag cleanup runs; no statuses change.
                int size = radio.playlist.size();
                int i;
                for (i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getId();
                        if (radio.cacheService.isTracked(id)) {
                            CacheItem cacheItem = radio.cacheService.getItem(id);
                            if (cacheItem.isCached()) {
                                boolean keep = false;
                                if (autoDelete && radio.isKeptCached(id)) {
                                    keep = true;
                                }
                                if (!keep) {
                                    radio.cacheService.setCached(id, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A cancelled task or no change skips the redraw; a null adapter is tolerated.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
