/*
 * Background pass that brings the cache service's per-track records in line with the activity's
 * playlist and player, then redraws the list if any record changed. doInBackground walks each
 * playlist item. A tracked, cached item loses its cached flag unless protection keeps the
 * playlist's current entry, and a queued item may be sent for download. A playing or streaming
 * mark left on an item the player is no longer on becomes stopped. When a player service is bound,
 * the item it holds on this same playlist takes its playing, streaming or paused status. The
 * Boolean result says whether anything changed, and onPostExecute uses it on the UI thread.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio91816CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute(), since doInBackground reads it right away.
     */
    Radio91816 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean dirty;

        // With no playlist or no cache service there is nothing to reconcile, and the result is
        // false.
        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            dirty = false;

            boolean keepPlayed = CacheSettings.isProtectionEnabled();
            boolean autoDownload = CacheSettings.isAutoCacheEnabled();

            if (this.activity.audioService != null) {
                // An item can be the active one only when the player's playlist is this one;
                // otherwise the comparison target is AudioItem.empty().
                boolean isActiveList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem activeItem = isActiveList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = this.activity.playlist.size();
                // isCancelled() is checked on every step, so a cancelled pass stops partway
                // through the list.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isActive = item.isSameAs(activeItem);

                        // An untracked URI skips the cache updates, but it can still receive a
                        // player status in the block below.
                        if (!this.activity.audioCacheService.isTracked(key)) {
                            // no action needed
                        }
                        else {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                            if (cacheItem.isCached()) {
                                // Protection compares against the playlist's current index, not
                                // the player's item, e.g. with protection on and current index 2,
                                // only the URI at index 2 keeps its cached flag.
                                boolean keepFile = keepPlayed && key.equals(this.activity.playlist.getUriAt(this.activity.playlist.getCurrentIndex()));
                                if (!keepFile) {
                                    this.activity.audioCacheService.setCached(key, false);
                                    dirty = true;
                                }
                            }

                            CacheState state = cacheItem.getState();
                            // A queued entry is downloaded only when auto caching is on and the
                            // track is cacheable and not local; starting a download does not mark
                            // the list as changed.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                    this.activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            }
                            else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A playing or streaming mark survives only on the player's
                                // current item in the active list; on any other item it becomes
                                // stopped.
                                if (!isActiveList || !isActive) {
                                    this.activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // The active item's status follows the player: streaming wins over
                        // playing, and a paused player gives paused; when the player is neither
                        // playing nor paused, the status is left as it is.
                        if (isActiveList && isActive) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    dirty = true;
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    dirty = true;
                                }
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else {
                // With no player bound, only cached flags are cleared; statuses are not changed
                // and nothing is downloaded.
                int count = this.activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (this.activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                            if (cacheItem.isCached()) {
                                boolean keepFile = keepPlayed && key.equals(this.activity.playlist.getUriAt(this.activity.playlist.getCurrentIndex()));
                                if (!keepFile) {
                                    this.activity.audioCacheService.setCached(key, false);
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
                AudioCacheService cacheSvc = this.activity.audioCacheService;
            }
        }

        // Boxed so that onPostExecute can unbox it as the refresh flag.
        return new Boolean(dirty);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean refresh = (Boolean) result;
        // A cancelled task skips the redraw even if records changed, and the redraw happens only
        // when the activity has a list adapter.
        if (!this.isCancelled() && refresh) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
