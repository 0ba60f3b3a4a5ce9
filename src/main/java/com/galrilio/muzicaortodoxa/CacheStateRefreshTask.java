/*
 * Brings the cache service's entries for each playlist item into line with the player, on a
 * background thread. It returns whether anything changed. If something did, onPostExecute redraws
 * the list. Without an audio service it only clears cached flags. With one, it also starts
 * downloads for queued items, stops stale live states and copies the player's state onto the
 * current item.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateRefreshTask extends AsyncTask {
    /**
     * Must be assigned before execute(); doInBackground uses it with no null check.
     */
    Radio91838 activity;

    CacheStateRefreshTask() {
    }

    protected final Object doInBackground(Object[] params) {
        boolean hadChanges = false;
        // Work is done only when both the playlist and the cache service exist; otherwise the
        // result is false.
        if ((this.activity.playlist == null) || (this.activity.audioCacheService == null)) {
            if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
        } else {
            // Both settings are read once per run, so a change made during the loop takes effect
            // on the next run.
            boolean deleteAfterPlayback = CacheSettings.isProtectionEnabled();
            boolean keepQueued = CacheSettings.isAutoCacheEnabled();
            if (this.activity.audioService == null) {
                int count = this.activity.playlist.size();
                // The loop stops at the next item after cancel(). Changes made so far are kept,
                // and a cancelled AsyncTask gets onCancelled instead of onPostExecute.
                for (int i = 0; (i < count) && (!isCancelled()); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.getUri();
                        // Clears the cached flag on every tracked, cached item. When protection is
                        // on, the item at the playlist's current index keeps it. Example:
                        // protection on, current index 2: items 0 and 1 are cleared, item 2 is
                        // kept.
                        if ((this.activity.audioCacheService.isTracked(uri)) && (this.activity.audioCacheService.getItem(uri).isCached()) && ((!deleteAfterPlayback) || (!uri.equals(this.activity.playlist.getUriAt(this.activity.playlist.getCurrentIndex()))))) {
                            this.activity.audioCacheService.setCached(uri, false);
                            hadChanges = true;
                        }
                    }
                }
            } else {
                // Player states apply only when the player holds this same playlist; otherwise
                // every item is compared with AudioItem.empty().
                boolean matchesCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem currentItem = matchesCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                for (int j = 0; (j < count) && (!isCancelled()); j++) {
                    AudioItem item = this.activity.playlist.getItem(j);
                    if (item != null) {
                        String uri = item.getUri();
                        boolean sameAsCurrent = item.isSameAs(currentItem);
                        if (this.activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // Same cached-flag rule as the branch without a player.
                            if ((cacheItem.isCached()) && ((!deleteAfterPlayback) || (!uri.equals(this.activity.playlist.getUriAt(this.activity.playlist.getCurrentIndex()))))) {
                                this.activity.audioCacheService.setCached(uri, false);
                                hadChanges = true;
                            }
                            CacheState state = cacheItem.getState();
                            // With auto-cache on, a QUEUED entry starts a download, but only for a
                            // cacheable, non-local item. A queued entry never reaches the STOPPED
                            // check below.
                            if ((keepQueued) && (state == CacheState.QUEUED)) {
                                if ((item.isCacheable()) && (!item.getTrackType().isLocal())) {
                                    this.activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else {
                                // A PLAYING or STREAMING entry becomes STOPPED unless it is the
                                // player's current item in this same playlist.
                                if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!matchesCurrentPlaylist) || (!sameAsCurrent))) {
                                    this.activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    hadChanges = true;
                                }
                            }
                        }
                        // This runs for the current item whether or not it was tracked. It becomes
                        // STREAMING or PLAYING while playing, PAUSED when paused, and is left
                        // alone otherwise.
                        if (matchesCurrentPlaylist) {
                            if (sameAsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        hadChanges = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        hadChanges = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    hadChanges = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return Boolean.valueOf(hadChanges);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
        Boolean hadChanges = (Boolean) result;
        // The list is redrawn only after an uncancelled run that changed something. The cast needs
        // the list adapter to be a BaseAdapter.
        if ((!isCancelled()) && (hadChanges.booleanValue())) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
