/*
 * Reconciles the cache service's per-track records with the Radio91817 activity's playlist and
 * player off the UI thread, then redraws the list if something changed. Each item in the playlist
 * is visited. Tracked cached items are uncached unless protection keeps the URI at the playlist's
 * current index. Queued items can start a download. Playing or streaming marks that no longer
 * match the player's item are set to stopped. When a player is bound and plays this playlist, its
 * current item is marked streaming, playing or paused. The returned Boolean tells onPostExecute
 * whether to notify the adapter.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio91816CacheSyncTaskAlt extends AsyncTask {
    /**
     * Read at once by doInBackground, so it has to be set before the task runs.
     */
    Radio91817 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean dirty;

        // Missing playlist or cache service means a false result and no work.
        if (this.activity.playlist != null && this.activity.cacheService != null) {
            dirty = false;

            boolean keepPlayed = CacheSettings.isProtectionEnabled();
            boolean autoDownload = CacheSettings.isAutoCacheEnabled();

            if (this.activity.audioService != null) {
                boolean isActiveList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // Only a player running this same playlist supplies a real current item; for any
                // other playlist AudioItem.empty() is used for the comparison.
                AudioItem activeItem = isActiveList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = this.activity.playlist.size();
                // The cancellation check on every step lets a cancelled pass end early.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isActive = item.isSameAs(activeItem);

                        // Untracked URIs skip the cache branch, yet the player-status block below
                        // still applies to them.
                        if (!this.activity.cacheService.isTracked(key)) {
                            // no action needed
                        }
                        else {
                            CacheItem cacheItem = this.activity.cacheService.getItem(key);
                            if (cacheItem.isCached()) {
                                // The kept URI is the one at the playlist's current index, e.g.
                                // with protection on and index 0 current, only that URI stays
                                // cached.
                                boolean keepFile = keepPlayed && key.equals(this.activity.playlist.getUriAt(this.activity.playlist.getCurrentIndex()));
                                if (!keepFile) {
                                    this.activity.cacheService.setCached(key, false);
                                    dirty = true;
                                }
                            }

                            CacheState state = cacheItem.getState();
                            // Downloads start only with auto caching on, for cacheable non-local
                            // tracks in the queued state; they leave dirty unchanged.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                    this.activity.cacheService.download(item.getUri(), false, false);
                                }
                            }
                            else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Stale playing or streaming marks on any item other than the
                                // player's current one in this list are reset to stopped.
                                if (!isActiveList || !isActive) {
                                    this.activity.cacheService.setStatus(key, CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // For the player's current item, streaming takes precedence over playing,
                        // a paused player gives paused, and any other player state leaves the mark
                        // alone.
                        if (isActiveList && isActive) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(key, CacheState.STREAMING);
                                    dirty = true;
                                }
                                else {
                                    this.activity.cacheService.setStatus(key, CacheState.PLAYING);
                                    dirty = true;
                                }
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(key, CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a bound player only cached flags are cleared; no status changes or
                // downloads happen.
                int count = this.activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (this.activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(key);
                            if (cacheItem.isCached()) {
                                boolean keepFile = keepPlayed && key.equals(this.activity.playlist.getUriAt(this.activity.playlist.getCurrentIndex()));
                                if (!keepFile) {
                                    this.activity.cacheService.setCached(key, false);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            dirty = false;
            if (this.activity.playlist != null) {
                AudioCacheService cacheSvc = this.activity.cacheService;
            }
        }

        // Boxed for onPostExecute, which unboxes it as the refresh flag.
        return new Boolean(dirty);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean refresh = (Boolean) result;
        // Cancellation suppresses the redraw, and a missing adapter is skipped.
        if (!this.isCancelled() && refresh) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
