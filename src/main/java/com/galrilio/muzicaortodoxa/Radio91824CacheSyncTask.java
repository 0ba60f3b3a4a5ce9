/*
 * Walks the Radio91824 playlist on a background thread and updates the audio cache service: it
 * clears cached flags, starts auto-downloads and sets each entry's play status. Afterwards it
 * refreshes the list adapter on the UI thread if anything changed. Which branch doInBackground
 * takes depends on whether radio.audioService is set; without it, only the cached-flag pass runs.
 * No constructor sets the radio field, so it must be assigned before execute.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio91824CacheSyncTask extends AsyncTask {
    /**
     * Assigned by the caller before execute and read on both the background thread and the UI
     * thread.
     */
    Radio91824 radio;

    // Brings the cache entries of the playlist in line with the player's state; returns whether the list changed.
    @Override
    protected final Object doInBackground(Object... objects) {
        // Any setCached or setStatus call sets this flag, and it becomes the task's result.
        boolean listDirty = false;
        // If there is no playlist or no cache service, the task returns false and the adapter is
        // left alone.
        if (this.radio.playlist != null && this.radio.audioCacheService != null) {
            boolean alwaysKeep = CacheSettings.isProtectionEnabled();
            boolean autoDownload = CacheSettings.isAutoCacheEnabled();
            if (this.radio.audioService != null) {
                Playlist activePlaylist = this.radio.audioService.getPlaylist();
                boolean thisPlaylistActive = this.radio.playlist.matches(activePlaylist);
                // currentItem is AudioItem.empty() when another playlist is active. The status
                // block below also checks thisPlaylistActive, so no entry gets a play status in
                // that case.
                AudioItem currentItem = thisPlaylistActive ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = this.radio.playlist.size();
                int i = 0;
                // isCancelled() is checked before each item, so a cancel stops the walk at the
                // next item.
                while (i < itemCount && !isCancelled()) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        String itemKey = item.getUri();
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (this.radio.audioCacheService.isTracked(itemKey)) {
                            CacheItem entry = this.radio.audioCacheService.getItem(itemKey);
                            // A cached entry loses its cached flag unless protection is on and its
                            // key equals the URI at the playlist's current index. For example,
                            // with protection on and current index 2, item 2 keeps its flag while
                            // items 0 and 1 are cleared.
                            if (entry.isCached() && !(alwaysKeep && itemKey.equals(this.radio.playlist.getUriAt(this.radio.playlist.getCurrentIndex())))) {
                                this.radio.audioCacheService.setCached(itemKey, false);
                                listDirty = true;
                            }
                            CacheState state = entry.getState();
                            if (autoDownload && state == CacheState.QUEUED) {
                                // An auto-download starts only for a QUEUED entry whose item is
                                // cacheable and not a local track.
                                if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                    this.radio.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!thisPlaylistActive || !isCurrentItem)) {
                                this.radio.audioCacheService.setStatus(itemKey, CacheState.STOPPED);
                                listDirty = true;
                            }
                        }
                        // This runs even when the key is untracked. The current item gets
                        // STREAMING, PLAYING or PAUSED from the service state, and a player that
                        // is neither playing nor paused leaves its status unchanged.
                        if (thisPlaylistActive && isCurrentItem) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.audioCacheService.setStatus(itemKey, CacheState.STREAMING);
                                    listDirty = true;
                                } else {
                                    this.radio.audioCacheService.setStatus(itemKey, CacheState.PLAYING);
                                    listDirty = true;
                                }
                            } else if (this.radio.audioService.isPaused()) {
                                this.radio.audioCacheService.setStatus(itemKey, CacheState.PAUSED);
                                listDirty = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                // With no playback service there is no current item, so only the cached-flag pass
                // from the first branch is repeated here.
                int itemCount = this.radio.playlist.size();
                int i = 0;
                while (i < itemCount && !isCancelled()) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        String itemKey = item.getUri();
                        if (this.radio.audioCacheService.isTracked(itemKey)) {
                            CacheItem entry = this.radio.audioCacheService.getItem(itemKey);
                            if (entry.isCached() && !(alwaysKeep && itemKey.equals(this.radio.playlist.getUriAt(this.radio.playlist.getCurrentIndex())))) {
                                this.radio.audioCacheService.setCached(itemKey, false);
                                listDirty = true;
                            }
                        }
                    }
                    i++;
                }
            }
        }
        return new Boolean(listDirty);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // doInBackground always returns a non-null Boolean, so unboxing here cannot fail.
        Boolean listDirty = (Boolean) result;
        if (!isCancelled() && listDirty.booleanValue()) {
            // The adapter is cast to BaseAdapter so notifyDataSetChanged can be called; a null
            // adapter is skipped.
            BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
