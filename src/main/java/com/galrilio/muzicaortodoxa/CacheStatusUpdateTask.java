/*
 * Runs in the background to bring the cache service's per-URI records in line with the Radio91815
 * playlist and playback service, and returns whether any record changed. With a playback service
 * it clears cached flags, starts queued downloads under auto-caching, resets stale playing or
 * streaming marks, and marks the current item's status. Without one, only cached flags are
 * cleared. If the task was not cancelled and the result is true, onPostExecute then refreshes the
 * list adapter.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusUpdateTask extends AsyncTask {
   /**
    * The caller must set this before execute, because doInBackground uses it without a null check.
    */
   Radio91815 radio;

   // Syncs the cache states of the playlist items; returns whether any changed.
   @Override
   protected final Object doInBackground(Object ... params) {
      boolean changed;
      // The labelled block lets the service branch break out past the service-less loop, so only
      // one of the two loops runs.
      scan: {
         if(this.radio.playlist != null && this.radio.audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isProtectionEnabled();
            boolean autoCache = CacheSettings.isAutoCacheEnabled();
            if(this.radio.audioService != null) {
               boolean samePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
               AudioItem current;
               // When the service plays another playlist, the empty item is used as current, so no
               // item here counts as current.
               if(samePlaylist) {
                  current = this.radio.audioService.getCurrentItem();
               } else {
                  current = AudioItem.empty();
               }

               int count = this.radio.playlist.size();
               changed = false;

               // Cancellation is checked before each item; a cancelled run returns the changes
               // found so far, and onPostExecute then ignores them.
               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.radio.playlist.getItem(i);
                  if(item != null) {
                     String key = item.getUri();
                     boolean isCurrent = item.isSameAs(current);
                     // Untracked URIs skip this bookkeeping but still reach the status update for
                     // the current item below.
                     if(this.radio.audioCacheService.isTracked(key)) {
                        CacheItem cacheItem = this.radio.audioCacheService.getItem(key);
                        if(cacheItem.isCached()) {
                           boolean keep;
                           // A cached item is kept only if caching is on and it is the current
                           // item; otherwise its cached flag is cleared.
                           if(cacheEnabled && key.equals(this.radio.playlist.getUriAt(this.radio.playlist.getCurrentIndex()))) {
                              keep = true;
                           } else {
                              keep = false;
                           }

                           if(!keep) {
                              this.radio.audioCacheService.setCached(key, false);
                              changed = true;
                           }
                        }

                        CacheState state = cacheItem.getState();
                        // Example: with auto-caching on and state QUEUED, a download starts only
                        // for a cacheable, non-local track; with auto-caching off, a QUEUED item
                        // fails the next test too.
                        if(autoCache && state == CacheState.QUEUED) {
                           if(item.isCacheable() && !item.getTrackType().isLocal()) {
                              this.radio.audioCacheService.download(item.getUri(), false, false);
                           }
                        } else if(state == CacheState.PLAYING || state == CacheState.STREAMING) {
                           if(!samePlaylist || !isCurrent) {
                              this.radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The current item is marked again on every pass, so the result is true
                     // whenever the service is playing or paused.
                     if(samePlaylist && isCurrent) {
                        if(this.radio.audioService.isPlaying()) {
                           if(this.radio.audioService.isStreaming()) {
                              this.radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                              changed = true;
                           } else {
                              this.radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                              changed = true;
                           }
                        } else if(this.radio.audioService.isPaused()) {
                           this.radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
               break scan;
            }

            // Without a playback service no status is set; only cached flags are cleared.
            int count = this.radio.playlist.size();
            changed = false;

            for(int i = 0; i < count && !this.isCancelled(); ++i) {
               AudioItem item = this.radio.playlist.getItem(i);
               if(item != null) {
                  String key = item.getUri();
                  if(this.radio.audioCacheService.isTracked(key) && this.radio.audioCacheService.getItem(key).isCached()) {
                     boolean keep;
                     if(cacheEnabled && key.equals(this.radio.playlist.getUriAt(this.radio.playlist.getCurrentIndex()))) {
                        keep = true;
                     } else {
                        keep = false;
                     }

                     if(!keep) {
                        this.radio.audioCacheService.setCached(key, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            if(this.radio.playlist != null) {
               AudioCacheService service = this.radio.audioCacheService;
            }

            // A missing playlist or cache service reports no change.
            changed = false;
         }
      }

      return new Boolean(changed);
   }

   @Override
   protected final void onCancelled() {}

   @Override
   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      if(!this.isCancelled()) {
         if(changed.booleanValue()) {
            // The adapter is cast to BaseAdapter; notifyDataSetChanged makes the list redraw its
            // rows.
            BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
