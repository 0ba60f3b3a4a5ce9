/*
 * Reconciles each playlist entry's cache record with the current settings and the playback
 * service, then refreshes the activity's list if anything changed. doInBackground runs on a worker
 * thread and walks the playlist. Through the cache service it clears cached flags, starts queued
 * downloads and sets play states, and it returns whether it changed any record. onPostExecute runs
 * on the UI thread and redraws the adapter only for a true result. The radio field must be
 * assigned before execute, because both methods read it.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateRefreshTask2
        extends AsyncTask {

    /**
     * No constructor sets this field, so the code that creates the task assigns it.
     */
    Radio91841 radio;

    @Override
    protected final Object doInBackground(Object[] args) {
        // Without a playlist or a bound cache service there is nothing to reconcile, and returning
        // false skips the adapter refresh.
        if (radio.playlist == null
                || radio.cacheService == null) {
            if (radio.playlist != null) {
                AudioCacheService svc = radio.cacheService;
            }

            return new Boolean(false);
        }

        boolean changed = false;
        AudioCacheService svc = radio.cacheService;
        Playlist playlist = radio.playlist;
        boolean cacheEnabled;
        boolean queueEnabled;
        int i;
        int count;

        // Both settings are read once per pass, so a change made while the loop runs only takes
        // effect on the next run.
        cacheEnabled = CacheSettings.isProtectionEnabled();
        queueEnabled = CacheSettings.isAutoCacheEnabled();

        if (radio.audioService != null) {
            boolean serviceHasPlaylist = playlist.isSamePlaylist(radio.audioService.getPlaylist());
            // If the service is playing some other playlist, entries are compared against
            // AudioItem.empty() instead of the service's current item.
            AudioItem serviceItem = serviceHasPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

            count = playlist.size();
            for (i = 0; i < count; ++i) {
                // Cancellation is checked before each entry, so a cancelled pass stops partway,
                // and records changed up to that point stay changed.
                if (isCancelled()) {
                    break;
                }

                AudioItem item = playlist.getItem(i);
                if (item != null) {
                    String key = item.getUri();
                    boolean matchesServiceItem = item.isSameAs(serviceItem);

                    if (svc.isTracked(key)) {
                        CacheItem cacheItem = svc.getItem(key);

                        // The cached flag is cleared unless protection is on and this URI is the
                        // playlist's current one. With protection off, every cached entry is
                        // cleared; with it on, only the current entry keeps its flag.
                        if (cacheItem.isCached()
                                && (cacheEnabled == false || key.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())) == false)) {
                            svc.setCached(key, false);
                            changed = true;
                        }

                        CacheState cacheState = cacheItem.getState();

                        // A queued entry is downloaded only if auto-cache is on, the item is
                        // cacheable and its track type is not local.
                        if (queueEnabled && cacheState == CacheState.QUEUED) {
                            if (item.isCacheable() && item.getTrackType().isLocal() == false) {
                                svc.download(item.getUri(), false, false);
                            }
                        } else if (cacheState == CacheState.PLAYING
                                || cacheState == CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark is reset to STOPPED once the entry is no
                            // longer the service's current item on this playlist.
                            if (serviceHasPlaylist == false || matchesServiceItem == false) {
                                svc.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // This step runs for untracked keys as well. A service that is neither playing
                    // nor paused leaves the mark as it is.
                    if (serviceHasPlaylist && matchesServiceItem) {
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                svc.setStatus(key, CacheState.STREAMING);
                            } else {
                                svc.setStatus(key, CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (radio.audioService.isPaused()) {
                            svc.setStatus(key, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // With no playback service, only the cached-flag rule applies, and no play states or
            // downloads are touched.
            count = playlist.size();
            for (i = 0; i < count; ++i) {
                if (isCancelled()) {
                    break;
                }

                AudioItem item = playlist.getItem(i);
                if (item != null) {
                    String key = item.getUri();

                    if (svc.isTracked(key)) {
                        if (svc.getItem(key).isCached()
                                && (cacheEnabled == false || key.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())) == false)) {
                            svc.setCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        // Starting a download does not set changed, so downloads alone never redraw the list.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // Returns early when the task was cancelled or nothing changed, which avoids a needless
        // redraw.
        if (isCancelled() || (changed.booleanValue() == false)) {
            return;
        }

        // The cast to BaseAdapter gives access to notifyDataSetChanged, which makes the list
        // rebind its rows.
        BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
