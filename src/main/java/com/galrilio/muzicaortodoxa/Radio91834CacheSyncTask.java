/*
 * Reconciles the cache service's per-track records with the playlist shown by Radio91834, on a
 * background thread, and refreshes the list adapter afterwards only if something changed.
 * doInBackground walks the playlist in order and clears cached flags that protection does not
 * keep. When an audio service is present, the same walk also re-queues downloads if auto-caching
 * is on and sets each row's PLAYING, STREAMING, PAUSED or STOPPED state from what the player
 * reports. The Boolean it returns is true once any entry changes, and onPostExecute reads it. The
 * radio field must be assigned before execute, since every step reads through it.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class Radio91834CacheSyncTask extends AsyncTask {
    /**
     * Owning screen, which the caller assigns after construction because the constructor takes no
     * argument; it is read from the background thread for the playlist and both services.
     */
    Radio91834 radio;
    
    Radio91834CacheSyncTask() {
        super();
    }
    
    @Override
    protected Object doInBackground(Object[] params) {
        int i;
        boolean isCancelled;
        Boolean rVal;
        // Both the playlist and the cache service must be present; otherwise the task returns
        // false and the adapter is not touched.
        if((this.radio.playlist != null) && (this.radio.audioCacheService != null)) {
            // Both settings are read once per run, so a change made during a run takes effect on
            // the next run.
            boolean bEnable = CacheSettings.isProtectionEnabled();
            boolean bKeepQueued = CacheSettings.isAutoCacheEnabled();
            if(this.radio.audioService != null) {
                // bHasSong is true only when the player holds this same playlist; otherwise rows
                // are compared with AudioItem.empty(), and the reset at the PLAYING/STREAMING
                // check applies to every row.
                boolean bHasSong = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem streamData = bHasSong ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.radio.playlist.size();
                // tmpArg turns true at the first change and stays true for the rest of the walk;
                // it becomes the task's result.
                Boolean tmpArg = new Boolean(false);
                i = 0;
                // Cancellation is checked before each item, so a cancel stops the walk midway and
                // leaves later items unreconciled.
                while(i < count && (!this.isCancelled())) {
                    AudioItem ci = this.radio.playlist.getItem(i);
                    if(ci != null) {
                        String key = ci.getUri();
                        boolean isCurrentSong = ci.isSameAs(streamData);
                        if((this.radio.audioCacheService.isTracked(key))) {
                            CacheItem ci2 = this.radio.audioCacheService.getItem(key);
                            if(ci2.isCached()) {
                                // A cached flag is dropped when protection is off or the key is
                                // not the playlist's current track.
                                if((!bEnable) || (!key.equals(this.radio.playlist.getUriAt(this.radio.playlist.getCurrentIndex())))) {
                                    // Example: three tracked, cached items with current index 1
                                    // and protection on lose their flags at items 0 and 2, while
                                    // item 1 keeps its flag; with protection off, all three lose
                                    // it.
                                    this.radio.audioCacheService.setCached(key, false);
                                    tmpArg = new Boolean(true);
                                }
                            }

                            CacheState state = ci2.getState();
                            // QUEUED entries are downloaded again only when auto-caching is
                            // enabled, and local or non-cacheable tracks are skipped.
                            if(bKeepQueued && state == CacheState.QUEUED) {
                                // re-queue items that are not available locally yet
                                if(ci.isCacheable() && !(ci.getTrackType().isLocal())) {
                                    this.radio.audioCacheService.download(ci.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on a row that is no longer the
                                // player's current song is reset to STOPPED.
                                if (!bHasSong || !isCurrentSong) {
                                    this.radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                    tmpArg = new Boolean(true);
                                }
                            }
                        }

                        // The current song's state comes from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change otherwise. This step
                        // runs whether or not the key is tracked.
                        if (bHasSong && isCurrentSong) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    tmpArg = new Boolean(true);
                                } else {
                                    this.radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    tmpArg = new Boolean(true);
                                }
                            } else if (this.radio.audioService.isPaused()) {
                                this.radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                tmpArg = new Boolean(true);
                            }
                        }
                    }
                    ++i;
                }

                // isCancelled here holds the changed flag, not the task's cancel state.
                isCancelled = tmpArg.booleanValue();
                rVal = new Boolean(isCancelled);
            } else {
                // Without an audio service only the cached-flag pass runs, and playback states
                // stay as they are.
                int count = this.radio.playlist.size();
                Boolean tmpArg = new Boolean(false);
                i = 0;
                while(i < count && (!this.isCancelled())) {
                    AudioItem ci = this.radio.playlist.getItem(i);
                    if(ci != null) {
                        String key = ci.getUri();
                        if(this.radio.audioCacheService.isTracked(key)) {
                            CacheItem ci2 = this.radio.audioCacheService.getItem(key);
                            if((ci2.isCached()) && (!bEnable || (!key.equals(this.radio.playlist.getUriAt(this.radio.playlist.getCurrentIndex()))))) {
                                this.radio.audioCacheService.setCached(key, false);
                                tmpArg = new Boolean(true);
                            }
                        }
                    }
                    ++i;
                }

                isCancelled = tmpArg.booleanValue();
                rVal = new Boolean(isCancelled);
            }
        } else {
            if(this.radio.playlist != null) {
                AudioCacheService service = this.radio.audioCacheService;
            }
            isCancelled = false;
            rVal = new Boolean(isCancelled);
        }
        return rVal;
    }
    
    @Override
    protected void onCancelled() {}
    
    @Override
    protected void onPostExecute(Object result) {
        // result is the changed flag from doInBackground; the list is redrawn only if something
        // changed and the task was not cancelled.
        boolean isCancelled = ((Boolean) result).booleanValue();
        if(!(this.isCancelled()) && isCancelled) {
            ListAdapter adapter = this.radio.getListAdapter();
            // The adapter is cast to BaseAdapter, so the screen's list adapter must be one.
            if(adapter != null) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }
}
