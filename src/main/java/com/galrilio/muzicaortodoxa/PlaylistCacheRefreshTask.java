/*
 * Reconciles the audio cache service's per-item records with the Radio91842 playlist and player on
 * a background thread. doInBackground walks every playlist item and clears cached flags, starts
 * queued downloads, and fixes playing, streaming or paused statuses. It returns whether anything
 * changed. onPostExecute then refreshes the list adapter on the UI thread only when a change was
 * made and the task was not cancelled. The radio field must be assigned before execute, because
 * doInBackground dereferences it at once.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheRefreshTask extends AsyncTask {
    Radio91842 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // Without a playlist or a cache service there is nothing to reconcile, so the result is
        // false and the adapter is not refreshed.
        if (radio.playlist == null || radio.audioCacheService == null) {
            if (radio.playlist != null) {
                final AudioCacheService cacheService = radio.audioCacheService;
            }
            return new Boolean(false);
        }

        // Both settings are read once per run, so a toggle during the loop takes effect only on
        // the next run.
        final boolean autoDelete = CacheSettings.isProtectionEnabled();
        final boolean preload = CacheSettings.isAutoCacheEnabled();

        if (radio.audioService != null) {
            // The player's current item is used only when the service holds this same playlist;
            // otherwise a placeholder item stands in for matching.
            final boolean playlistsMatch = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
            AudioItem currentItem = playlistsMatch
                    ? radio.audioService.getCurrentItem()
                    : AudioItem.empty();

            final int count = radio.playlist.size();
            changed = false;

            // Cancellation stops the loop between items; changes already made still count in the
            // result.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = radio.playlist.getItem(i);
                if (item == null) continue;

                final String key = item.getUri();
                boolean isCurrent = item.isSameAs(currentItem);

                if (radio.audioCacheService.isTracked(key)) {
                    CacheItem cacheItem = radio.audioCacheService.getItem(key);

                    // Clears the cached flag of each tracked item, except that with protection
                    // enabled the item at the playlist's current index keeps it. For example, with
                    // index 2 current, item 2 stays cached and the others are cleared.
                    if (cacheItem.isCached() && !(autoDelete && key.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())))) {
                        radio.audioCacheService.setCached(key, false);
                        changed = true;
                    }

                    CacheState status = cacheItem.getState();
                    // With preload on, a queued item is downloaded unless it is uncacheable or
                    // local. Otherwise a PLAYING or STREAMING mark on any item that is not the
                    // player's current one is reset to STOPPED.
                    if (preload && status == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getTrackType().isLocal()) {
                            radio.audioCacheService.download(item.getUri(), false, false);
                        }
                    } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) &&
                            (!playlistsMatch || !isCurrent)) {
                        radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                    }
                }

                // This runs even for untracked keys. The current item takes its status from the
                // live player: STREAMING or PLAYING while playing, PAUSED when paused, and
                // unchanged when stopped.
                if (playlistsMatch && isCurrent) {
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
        } else {
            // Simplified loop when no audioService
            final int count = radio.playlist.size();
            // Without a player only the cached-flag pass runs; statuses and downloads are left
            // alone.
            changed = false;
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = radio.playlist.getItem(i);
                if (item == null) continue;
                final String key = item.getUri();
                if (radio.audioCacheService.isTracked(key)) {
                    CacheItem ci = radio.audioCacheService.getItem(key);
                    if (ci.isCached() && !(autoDelete && key.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())))) {
                        radio.audioCacheService.setCached(key, false);
                        changed = true;
                    }
                }
            }
        }

        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // doInBackground always returns a Boolean, so unboxing here cannot meet null.
        if (isCancelled() || !changed) return;

        // notifyDataSetChanged redraws rows so the new cache states appear in the list.
        BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
