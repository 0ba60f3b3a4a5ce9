/*
 * Brings the cache service's per-item flags in line with the Radio91814 playlist and player
 * service off the UI thread, then refreshes the list adapter if anything changed. doInBackground
 * returns a Boolean that onPostExecute unboxes. With a player service, each tracked item loses its
 * cached flag unless protected as the current entry, queued items may start downloading, stale
 * playing or streaming statuses become STOPPED, and the service's current item gets its live
 * status. Without one, only cached flags are cleared.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Background sync for the main list.
// Responsible for keeping cache flags consistent with service playlist
final class CacheSyncTaskAlt extends AsyncTask {
    /**
     * Has no constructor, so the caller must assign this before execute; doInBackground and
     * onPostExecute dereference it unchecked.
     */
    Radio91814 radio;

    @Override
    protected final Object doInBackground(Object[] args) {
        if (radio.playlist != null && radio.audioCacheService != null) {
            // keepPolicy spares the cached flag of the playlist's current entry; syncPolicy lets
            // queued items start downloading here.
            boolean keepPolicy = CacheSettings.isProtectionEnabled();
            boolean syncPolicy = CacheSettings.isAutoCacheEnabled();
            boolean updated = false;

            if (radio.audioService != null) {
                Playlist serviceList = radio.audioService.getPlaylist();
                boolean playlistsMatch = radio.playlist.isSamePlaylist(serviceList);
                // When the service plays another playlist, playlistsMatch is false, so every
                // playing or streaming status is stopped below and no item gets a live status.
                AudioItem currentItem = playlistsMatch
                        ? radio.audioService.getCurrentItem() : AudioItem.empty();

                int size = radio.playlist.size();
                for (int i = 0; i < size; i++) {
                    // Checked per item so a cancel ends the sweep early; changes already made
                    // stay.
                    if (isCancelled()) break;
                    AudioItem item = radio.playlist.getItem(i);
                    // Null entries are skipped.
                    if (item == null) continue;

                    String key = item.getUri();
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    if (radio.audioCacheService.isTracked(key)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(key);
                        if (cacheItem.isCached()) {
                            // The current index is read again for each item; e.g. with keepPolicy
                            // on and current index 2, only items whose URI equals entry 2's keep
                            // the cached flag.
                            boolean isInUse = keepPolicy
                                    && key.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex()));
                            if (!isInUse) {
                                radio.audioCacheService.setCached(key, false);
                                updated = true;
                            }
                        }

                        CacheState outState = cacheItem.getState();
                        // Downloads only when auto caching is on and the item is queued, cacheable
                        // and not local; both flags passed are false.
                        if (syncPolicy && outState == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                radio.audioCacheService.download(item.getUri(), false, false);
                            }
                        } else if (outState == CacheState.PLAYING || outState == CacheState.STREAMING) {
                            // A playing or streaming status on anything other than the service's
                            // current item of this same playlist is stale.
                            if (!playlistsMatch || !isCurrentItem) {
                                radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }

                    // Reached whether or not the key was tracked; updated is set even when the
                    // status is unchanged, so the list refreshes on every pass while the item
                    // plays or is paused.
                    if (playlistsMatch && isCurrentItem) {
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                updated = true;
                            } else {
                                radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                updated = true;
                            }
                        } else if (radio.audioService.isPaused()) {
                            radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // Without the player service only the cached flags are checked.
                int size = radio.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) break;
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null) continue;

                    String key = item.getUri();
                    // Same cached-flag rule as above; statuses are left alone without a player to
                    // compare against.
                    if (radio.audioCacheService.isTracked(key)
                            && radio.audioCacheService.getItem(key).isCached()
                            && !(keepPolicy && key.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())))) {
                        radio.audioCacheService.setCached(key, false);
                        updated = true;
                    }
                }
            }

            return updated;
        }

        if (radio.playlist != null) {
            AudioCacheService audioCacheService = radio.audioCacheService;
        }
        // Reached when the playlist or the cache service is missing; nothing changes.
        return false;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // doInBackground returns a boolean on every path, so the cast and unboxing hold.
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed) {
            // The adapter is fetched at post time, and skipped when null.
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Nothing is undone: cache changes already made stay, and the adapter is not refreshed.
     */
    @Override
    protected final void onCancelled() {
    }
}
