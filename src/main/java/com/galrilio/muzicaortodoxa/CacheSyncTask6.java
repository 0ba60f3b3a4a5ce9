/*
 * Walks Radio91839's playlist against the cache service and, when one is bound, the playback
 * service. Cached flags are cleared, queued entries may be downloaded, and tracked entries take
 * their state from playback. The Boolean result is true only if some flag or status was written,
 * and onPostExecute then asks the list adapter to redraw. Without a playlist or a cache service
 * nothing is touched and the result is false.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries of the playlist in line with the cache settings and the current playback state.
final class CacheSyncTask6 extends AsyncTask {
    /**
     * Must be set before execute; doInBackground and onPostExecute both dereference it without a
     * null check.
     */
    Radio91839 radio;

    /**
     * Does nothing, so a cancelled pass leaves the list untouched.
     */
    protected final void onCancelled() {
    }

    protected final Object doInBackground(Object voidValues[]) {
        boolean downloadNext = false;
        if(radio.playlist != null && radio.audioCacheService != null)
        {
            // Both settings are read once per pass; a change made during the pass applies on the
            // next run.
            boolean cacheEnabled = CacheSettings.isProtectionEnabled();
            boolean downloadNextEnabled = CacheSettings.isAutoCacheEnabled();
            // With no playback service there is no playing item, so this branch only clears cached
            // flags.
            if(radio.audioService == null)
            {
                int j = radio.playlist.size();
                for(int index = 0; (index < j) && !isCancelled(); index++)
                {
                    AudioItem currentItem = radio.playlist.getItem(index);
                    if(currentItem == null)
                        continue;
                    String itemId = currentItem.getUri();
                    // An entry is uncached when it is tracked and cached, unless protection is on
                    // and it is the playlist's current item. For example, with protection on and
                    // current index 2, only item 2 keeps its flag.
                    if(radio.audioCacheService.isTracked(itemId)
                            && radio.audioCacheService.getItem(itemId).isCached()
                            && !(cacheEnabled && itemId.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex()))))
                    {
                        radio.audioCacheService.setCached(itemId, false);
                        downloadNext = true;
                    }
                }
            }
            else
            {
                // True when the service holds this same playlist; otherwise every item is compared
                // against AudioItem.empty() below.
                boolean isCurrentItem = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem playingItem;
                if(isCurrentItem)
                    playingItem = radio.audioService.getCurrentItem();
                else
                    playingItem = AudioItem.empty();
                int j = radio.playlist.size();
                for(int i = 0; i < j && !isCancelled(); i++) {
                    AudioItem currentItem = radio.playlist.getItem(i);
                    if(currentItem == null)
                        continue;
                    String itemId = currentItem.getUri();
                    boolean itemPlaying = currentItem.isSameAs(playingItem);
                    if(radio.audioCacheService.isTracked(itemId)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(itemId);
                        if(cacheItem.isCached() && !(cacheEnabled && itemId.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())))) {
                            radio.audioCacheService.setCached(itemId, false);
                            downloadNext = true;
                        }
                        CacheState cacheState = cacheItem.getState();
                        // Queued entries are downloaded only with auto-cache on and a cacheable,
                        // non-local item. The download does not set the result, so on its own it
                        // does not redraw the list.
                        if(downloadNextEnabled && cacheState == CacheState.QUEUED) {
                            if(currentItem.isCacheable() && !currentItem.getTrackType().isLocal()) {
                                radio.audioCacheService.download(currentItem.getUri(), false, false);
                            }
                        }
                        else if((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                && (!isCurrentItem || !itemPlaying)) {
                            radio.audioCacheService.setStatus(itemId, CacheState.STOPPED);
                            downloadNext = true;
                        }
                    }
                    // The playing item's status follows the service: STREAMING or PLAYING while it
                    // plays, PAUSED when paused, unchanged otherwise.
                    if(isCurrentItem && itemPlaying) {
                        if(radio.audioService.isPlaying())
                        {
                            if(radio.audioService.isStreaming()) {
                                radio.audioCacheService.setStatus(itemId, CacheState.STREAMING);
                                downloadNext = true;
                            }
                            else
                            {
                                radio.audioCacheService.setStatus(itemId, CacheState.PLAYING);
                                downloadNext = true;
                            }
                        }
                        else if(radio.audioService.isPaused())
                        {
                            radio.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                            downloadNext = true;
                        }
                    }
                }
            }
        }
        else
        {
            if(radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }
        }
        Boolean result = Boolean.valueOf(downloadNext);
        return result;
    }

    /**
     * Runs on the UI thread after the pass; the adapter is notified only if the pass was not
     * cancelled and wrote a change.
     */
    protected final void onPostExecute(Object voidValue) {
        Boolean shouldNotify = (Boolean)voidValue;
        if(isCancelled() || shouldNotify.booleanValue() == false) {
            return;
        }
        BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
        if(listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }

}
