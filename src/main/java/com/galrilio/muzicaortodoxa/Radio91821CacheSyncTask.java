/*
 * Walks the activity's playlist in the background and brings each tracked item's cache entry in
 * line with the player: it clears cached flags, starts queued downloads, stops playing or
 * streaming entries that are not current, and copies the player's state onto the current item. The
 * result says whether anything changed, and onPostExecute then redraws the list.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task that syncs cache/download state with the playlist.
 */
final class Radio91821CacheSyncTask extends AsyncTask {
    /**
     * Owning activity; no constructor sets it, so it must be assigned before execute.
     */
    Radio91821 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        // Becomes true on any modification and decides whether the adapter is notified.
        boolean changed;
        // With no playlist or no cache service there is nothing to sync, so the result is false.
        if (radio.playlist != null && radio.audioCacheService != null) {
            boolean autoDelete = CacheSettings.isProtectionEnabled();
            boolean cacheEnabled = CacheSettings.isAutoCacheEnabled();
            changed = false;
            // With a bound player the live state is synced too; without one only the cached-flag
            // pass runs, and queued, playing and streaming states are left as they are.
            if (radio.audioService != null) {
                Playlist playlist = radio.audioService.getPlaylist();
                // When the player holds another playlist, both the stop check and the live-state
                // block need samePlaylist, so every playing or streaming entry is stopped and no
                // live state is set.
                boolean samePlaylist = radio.playlist.matches(playlist);
                AudioItem currentItem;
                if (samePlaylist) {
                    currentItem = radio.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int size = radio.playlist.size();
                int i;
                // Cancellation is checked before each item; changes already made stay, and a
                // cancelled task does not reach onPostExecute.
                for (i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Untracked items skip the cache checks but can still get their live state
                        // set below.
                        if (radio.audioCacheService.isTracked(id)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(id);
                            if (cacheItem.isCached()) {
                                boolean keep = false;
                                // Example: with protection on and the playlist's current index at
                                // this URI, the cached flag is kept; every other cached entry, or
                                // all of them with protection off, is cleared.
                                if (autoDelete && id.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex()))) {
                                    keep = true;
                                }
                                if (!keep) {
                                    radio.audioCacheService.setCached(id, false);
                                    changed = true;
                                }
                            }
                            CacheState state = cacheItem.getState();
                            // A queued entry is downloaded only when auto-cache is on and the item
                            // is cacheable and not a local track, with both download flags false.
                            if (cacheEnabled && state == CacheState.QUEUED) {
                                boolean downloadable = false;
                                if (item.isCacheable()) {
                                    downloadable = !item.getTrackType().isLocal();
                                }
                                if (downloadable) {
                                    radio.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Items still marked playing or streaming are set to stopped,
                                // except the player's current item in the same playlist, which the
                                // block below handles.
                                boolean shouldStop = true;
                                if (samePlaylist && isCurrent) {
                                    shouldStop = false;
                                }
                                if (shouldStop) {
                                    radio.audioCacheService.setStatus(id, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's status comes from the player: streaming or playing
                        // while playing, paused while paused, unchanged otherwise.
                        if (samePlaylist && isCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(id, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    radio.audioCacheService.setStatus(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                int size = radio.playlist.size();
                int i;
                for (i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getUri();
                        if (radio.audioCacheService.isTracked(id)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(id);
                            if (cacheItem.isCached()) {
                                boolean keep = false;
                                if (autoDelete && id.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex()))) {
                                    keep = true;
                                }
                                if (!keep) {
                                    radio.audioCacheService.setCached(id, false);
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
        if (!isCancelled() && changed.booleanValue()) {
            // The list adapter must be a BaseAdapter or the cast throws; a missing adapter is
            // skipped.
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
