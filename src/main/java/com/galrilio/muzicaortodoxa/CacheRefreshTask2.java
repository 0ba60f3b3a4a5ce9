/*
 * Runs one background pass over the activity's playlist that lines up each tracked item's cache
 * record with the audio service, then refreshes the list when anything changed. doInBackground
 * works off the UI thread and compares every playlist item with the service's current item,
 * resetting cached flags, starting queued downloads and setting PLAYING, STREAMING, PAUSED or
 * STOPPED states. It returns whether any flag or state was written, and onPostExecute, on the UI
 * thread, uses that to call notifyDataSetChanged on the list adapter.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// ===== AUXILIARY CLASS =====
// Helper class for cache refreshing
final class CacheRefreshTask2 extends AsyncTask {
    /**
     * Read in doInBackground and onPostExecute with no null check, so it has to be assigned before
     * the task is executed.
     */
    Radio91827 radio;

    @Override
    protected final Object doInBackground(Object[] unused) {
        boolean changed = false;

        // With no playlist or no cache service there is nothing to sync, so the pass ends with
        // false and the list is left alone.
        if (radio.playlist == null || radio.audioCacheService == null) {
            return new Boolean(changed);
        }

        // Both settings are read once per pass, so a change made mid-pass only takes effect on the
        // next run.
        boolean streamingEnabled = CacheSettings.isProtectionEnabled();
        boolean hasQueued = CacheSettings.isAutoCacheEnabled();

        if (radio.audioService != null) {
            // Service states are only applied when the service holds this same playlist; otherwise
            // current is the empty item and no row counts as playing.
            boolean playlistLoaded = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
            AudioItem current = playlistLoaded ? radio.audioService.getCurrentItem() : AudioItem.empty();
            int count = radio.playlist.size();

            for (int i = 0; i < count && !isCancelled(); ++i) {
                AudioItem item = radio.playlist.getItem(i);
                if (item == null) continue;
                String loc = item.getUri();
                boolean isPlaying = item.isSameAs(current);

                if (radio.audioCacheService.isTracked(loc)) {
                    CacheItem ci = radio.audioCacheService.getItem(loc);
                    // Every cached record is cleared, except the one whose URI matches the
                    // playlist's current index while streamingEnabled is true.
                    if (ci.isCached() && !(streamingEnabled && loc.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())))) {
                        radio.audioCacheService.setCached(loc, false);
                        changed = true;
                    }

                    CacheState state = ci.getState();
                    // Queued items are downloaded only when auto-cache is on and the item is
                    // cacheable and not local; a download does not count as a change.
                    if (hasQueued && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getTrackType().isLocal()) {
                            radio.audioCacheService.download(item.getUri(), false, false);
                        }
                    } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                            && (!playlistLoaded || !isPlaying)) {
                        // An item still marked PLAYING or STREAMING that is no longer the
                        // service's current item goes back to STOPPED, so only one row keeps an
                        // active state.
                        radio.audioCacheService.setStatus(loc, CacheState.STOPPED);
                        changed = true;
                    }
                }

                // The current item then gets the live service state, e.g. playing and streaming
                // gives STREAMING, playing without streaming gives PLAYING, paused gives PAUSED;
                // when the service is neither playing nor paused its state is left as is.
                if (playlistLoaded && isPlaying) {
                    if (radio.audioService.isPlaying()) {
                        if (radio.audioService.isStreaming()) {
                            radio.audioCacheService.setStatus(loc, CacheState.STREAMING);
                            changed = true;
                        } else {
                            radio.audioCacheService.setStatus(loc, CacheState.PLAYING);
                            changed = true;
                        }
                    } else if (radio.audioService.isPaused()) {
                        radio.audioCacheService.setStatus(loc, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        } else {
            // With no audio service bound, only the cached-flag rule applies and no playback
            // states are touched.
            int count = radio.playlist.size();
            for (int i = 0; i < count; ++i) {
                if (isCancelled()) break;
                AudioItem item = radio.playlist.getItem(i);
                if (item != null) {
                    String loc = item.getUri();
                    if (radio.audioCacheService.isTracked(loc)) {
                        CacheItem ci = radio.audioCacheService.getItem(loc);
                        if (ci.isCached() && !(streamingEnabled && loc.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())))) {
                            radio.audioCacheService.setCached(loc, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A cancelled pass never refreshes the list, even when it changed records before it
        // stopped.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
