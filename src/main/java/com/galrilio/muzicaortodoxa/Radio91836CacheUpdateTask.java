/*
 * Runs off the UI thread to reconcile each playlist item's cache record, then refreshes the list
 * on the UI thread only if anything was written. With the playback service bound, doInBackground
 * clears cached flags, starts queued downloads, resets stale play states and stamps the current
 * item's state. With no playback service it only clears cached flags. It returns whether any
 * setter was called, and onPostExecute uses that to decide on notifyDataSetChanged.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache flags and statuses of the playlist's items in line with the player.
final class Radio91836CacheUpdateTask
extends AsyncTask<Object, Object, Object> {
    /**
     * The constructor does not set this, so it must be assigned before execute; doInBackground and
     * onPostExecute dereference it without a null check.
     */
    Radio91836 radio;

    Radio91836CacheUpdateTask() {
    }

    @Override
    protected final Object doInBackground(Object ... params) {
        boolean changed;
        // Without a playlist or a bound cache service there is nothing to reconcile, so the result
        // is false.
        if (this.radio.playlist != null && this.radio.audioCacheService != null) {
            boolean autoDelete = CacheSettings.isProtectionEnabled();
            boolean queueEnabled = CacheSettings.isAutoCacheEnabled();
            if (this.radio.audioService != null) {
                // An item counts as current only while the service plays this same playlist;
                // otherwise AudioItem.empty() is compared against, and the later checks also
                // require sameList, so no state is stamped.
                boolean sameList = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem current = sameList ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.radio.playlist.size();
                changed = false;
                // Cancellation is checked before every item, so a cancelled task stops partway
                // through the list.
                for (int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        String name = item.getUri();
                        boolean isCurrent = item.isSameAs(current);
                        if (this.radio.audioCacheService.isTracked(name)) {
                            CacheItem cacheItem = this.radio.audioCacheService.getItem(name);
                            // The cached flag is cleared unless protection is on and the item is
                            // the playlist's current track.
                            if (cacheItem.isCached() && !(autoDelete && name.equals(this.radio.playlist.getUriAt(this.radio.playlist.getCurrentIndex())))) {
                                this.radio.audioCacheService.setCached(name, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // A QUEUED item is acted on only when the auto-cache setting is on. It
                            // is downloaded only if it is cacheable and not a local track, and
                            // this branch never sets changed.
                            if (queueEnabled && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                    this.radio.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                // An item still marked PLAYING or STREAMING that is not the
                                // service's current item here is reset; for example, after the
                                // player moves from item 0 to item 1, item 0 goes from PLAYING to
                                // STOPPED.
                                this.radio.audioCacheService.setStatus(name, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's status is written whether or not the item is tracked:
                        // a playing stream becomes STREAMING, other playback becomes PLAYING and a
                        // pause becomes PAUSED, while any other player state leaves it alone.
                        // changed is set on every write, even when the status was already the
                        // same.
                        if (sameList && isCurrent) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.audioCacheService.setStatus(name, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.radio.audioCacheService.setStatus(name, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.radio.audioService.isPaused()) {
                                this.radio.audioCacheService.setStatus(name, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no playback service bound there is no current item, so only the cached-flag
                // rule applies and statuses are left as they are.
                int count = this.radio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        String name = item.getUri();
                        if (this.radio.audioCacheService.isTracked(name) && this.radio.audioCacheService.getItem(name).isCached() && !(autoDelete && name.equals(this.radio.playlist.getUriAt(this.radio.playlist.getCurrentIndex())))) {
                            this.radio.audioCacheService.setCached(name, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        // The result is boxed because the task's result type is Object; onPostExecute casts it
        // back.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // A cancelled task or an unchanged result skips the refresh, and a missing adapter is
        // tolerated.
        if (this.isCancelled()) return;
        if (!changed.booleanValue()) return;
        BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }
}
