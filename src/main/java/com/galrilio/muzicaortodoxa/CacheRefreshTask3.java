/*
 * Walks a Radio91831 screen's playlist on a background thread and brings each track's cache entry
 * in line with playback. Cached flags are cleared on tracks other than the one in use, and queued
 * tracks are downloaded when auto-caching is on. The current item's status is set to streaming,
 * playing or paused, while leftover playing or streaming statuses are reset to stopped. Without a
 * playback service, only the clearing of cached flags runs. The result reports whether anything
 * changed, and onPostExecute refreshes the list adapter only in that case.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask {

    /**
     * Screen whose playlist, services and list adapter are read; it must be assigned before the
     * task executes.
     */
    Radio91831 radio;

    @Override
    protected final Object doInBackground(Object objs[]) {
        boolean changed = false;

        // Without a playlist or a cache service, the task does nothing and reports no change.
        if (radio.playlist != null && radio.audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isProtectionEnabled();
            boolean cacheAuto = CacheSettings.isAutoCacheEnabled();
            if (radio.audioService != null) {
                Playlist playingPlaylist = radio.audioService.getPlaylist();
                // When the service is playing another playlist, AudioItem.empty() is used as the
                // current item, so no track here is treated as playing.
                boolean playingSamePlaylist = radio.playlist.isSamePlaylist(playingPlaylist);
                AudioItem playingItem;
                if (playingSamePlaylist) {
                    playingItem = radio.audioService.getCurrentItem();
                } else {
                    playingItem = AudioItem.empty();
                }

                int size = radio.playlist.size();
                for (int index = 0; index < size; index++) {
                    // Cancellation is checked once per track, so a cancelled run stops partway and
                    // leaves later entries untouched.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = radio.playlist.getItem(index);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isSameAsPlaying = item.isSameAs(playingItem);

                        // check cached state
                        if (radio.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(key);
                            if (cacheItem.isCached()) {
                                // A cached track keeps its flag only if it is at the playlist's
                                // current index and protection is on; with protection off, every
                                // cached track here is uncached.
                                boolean isInUse = cacheEnabled && key.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex()));
                                if (!isInUse) {
                                    radio.audioCacheService.setCached(key, false);
                                    changed = true;
                                }
                            }

                            CacheState state = cacheItem.getState();

                            // Downloads start only for queued, cacheable, non-local tracks, and
                            // starting one does not count as a change for the UI.
                            if (cacheAuto && state == CacheState.QUEUED) {
                                // download the missing track
                                if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                    radio.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A playing or streaming status left on a track that is not the
                                // current one is reset to stopped.
                                if (!playingSamePlaylist || !isSameAsPlaying) {
                                    radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // set current state for playing item
                        if (playingSamePlaylist && isSameAsPlaying) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // no audio service: only clear cached items that are no longer in use
                int size = radio.playlist.size();
                for (int index = 0; index < size; index++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = radio.playlist.getItem(index);
                    if (item != null) {
                        String key = item.getUri();
                        boolean cached = radio.audioCacheService.isTracked(key) &&
                                radio.audioCacheService.getItem(key).isCached();
                        if (cached) {
                            // check cached state
                            boolean isInUse = cacheEnabled && key.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex()));
                            if (!isInUse) {
                                radio.audioCacheService.setCached(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }

        // Boxed because the untyped AsyncTask passes its result as an Object.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {

    }

    // trick to only update the ui if a change has happened
    @Override
    protected final void onPostExecute(Object obj) {
        // The cast relies on doInBackground always returning a Boolean; the adapter is notified
        // only when the task was not cancelled and something changed.
        Boolean changed = (Boolean) obj;

        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
