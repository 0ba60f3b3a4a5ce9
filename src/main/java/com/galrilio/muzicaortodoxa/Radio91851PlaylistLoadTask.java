package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Radio91851's background pass that brings each playlist track's cache flag and play state in line
 * with the settings and the player.
 */
final class Radio91851PlaylistLoadTask extends AsyncTask {

    Radio91851 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        // The result is the Boolean from doInBackground, set when any cache entry was changed.
        Boolean changed = (Boolean) obj;

        // A cancelled pass skips the list refresh even if it had already changed entries.
        if (!isCancelled()) {
            if (changed.booleanValue()) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        boolean changed = false;

        // Without a playlist or cache service nothing is checked, and the result is false.
        if (activity.playlist != null && activity.cacheService != null) {
            boolean keepCached = CacheSettings.isProtectionEnabled();
            boolean autoDownload = CacheSettings.isAutoCacheEnabled();

            if (activity.audioService != null) {
                // The now playing item is only matched when the player holds this same playlist;
                // otherwise an empty item matches no track.
                boolean isSameAudioList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (isSameAudioList) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int size = activity.playlist.size();

                // Cancellation is checked on each track, so a cancelled pass stops partway with
                // the entries done so far kept.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String trackUrl = item.getUri();
                    boolean isNowPlaying = item.isSameAs(currentItem);
                    if (activity.cacheService.isTracked(trackUrl)) {
                        CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                        if (cacheItem.isCached()) {
                            boolean removeCached = true;

                            // A cached track stays cached only when keeping is enabled and the
                            // track is protected; every other cached track is uncached.
                            if (keepCached && trackUrl.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()))) {
                                removeCached = false;
                            }

                            if (removeCached) {
                                activity.cacheService.setCached(trackUrl, false);
                                changed = true;
                            }
                        }

                        CacheState cacheState = cacheItem.getState();
                        // Auto download starts only for queued tracks that can stream and have
                        // caching disabled in their own settings.
                        if (autoDownload && cacheState == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                activity.cacheService.download(item.getUri(), false, false);
                            }
                        } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                            // A track still marked playing or streaming that is not the current
                            // one is reset to stopped.
                            if (!isSameAudioList || !isNowPlaying) {
                                activity.cacheService.setStatus(trackUrl, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current track gets its real state last, so it replaces whatever the
                    // checks above wrote for it.
                    if (isSameAudioList && isNowPlaying) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(trackUrl, CacheState.STREAMING);
                                changed = true;
                            } else {
                                activity.cacheService.setStatus(trackUrl, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(trackUrl, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String trackUrl = item.getUri();
                    if (activity.cacheService.isTracked(trackUrl) && activity.cacheService.getItem(trackUrl).isCached()) {
                        boolean removeCached = true;
                        if (keepCached && trackUrl.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()))) {
                            removeCached = false;
                        }
                        if (removeCached) {
                            activity.cacheService.setCached(trackUrl, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        // Boxed so it can pass through the untyped AsyncTask result.
        return new Boolean(changed);
    }
}
