/*
 * Runs on a background thread to match the cache service's per-entry state to the activity's
 * playlist and audio service, then refreshes the list on the UI thread. doInBackground walks every
 * playlist entry: it clears cached flags, starts queued downloads, and sets the playing,
 * streaming, paused or stopped states. onPostExecute redraws the adapter only when something
 * changed. All inputs are read through the radio field, which must be assigned before execute.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio91811CacheSyncTask extends AsyncTask {

    Radio91811CacheSyncTask() {
    }

    // Brings the cache entries of the playlist in line with the player's state; true if any entry changed
    @Override
    protected final Object doInBackground(Object params[])
    {
        boolean changed;
        // Without a playlist or a bound cache service there is nothing to match, so the result is
        // false.
        if(radio.playlist != null && radio.cacheService != null)
        {
            boolean keepProtected = CacheSettings.isProtectionEnabled();
            boolean autoCache = CacheSettings.isAutoCacheEnabled();
            if(radio.audioService != null)
            {
                // The service's current item only counts when the service plays this same
                // playlist; otherwise an empty item is used, so no entry matches it.
                boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem currentItem;
                if(isCurrentPlaylist)
                    currentItem = radio.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int count = radio.playlist.size();
                changed = false;
                int j = 0;
                // Cancellation is checked before each entry, so a cancelled run stops early and
                // keeps whatever changes it has already made.
                while(j < count && !isCancelled())
                {
                    AudioItem item = radio.playlist.getItem(j);
                    if(item != null)
                    {
                        String key = item.getUri();
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if(radio.cacheService.isTracked(key))
                        {
                            CacheItem cacheItem = radio.cacheService.getItem(key);
                            // A cached entry is un-cached unless protection is on and its URI is
                            // the one at the playlist's current index. For example, with
                            // protection on and current index 2, only the entry at index 2 keeps
                            // its cached flag.
                            if(cacheItem.isCached() && (!keepProtected || !key.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex()))))
                            {
                                radio.cacheService.setCached(key, false);
                                changed = true;
                            }
                            // The state is read from the CacheItem fetched before setCached. A
                            // download started below does not set changed.
                            CacheState state = cacheItem.getState();
                            if(autoCache && state == CacheState.QUEUED)
                            {
                                if(item.isCacheable() && !item.getTrackType().isLocal())
                                    radio.cacheService.download(item.getUri(), false, false);
                            } else
                            if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                // An entry still marked playing or streaming that is no longer the
                                // service's current item in this playlist is stopped.
                                radio.cacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state is set even when the cache service does not
                        // track its key. A playing item becomes STREAMING or PLAYING depending on
                        // isStreaming, a paused one becomes PAUSED, and any other item is left as
                        // it is.
                        if(isCurrentPlaylist && isCurrentItem)
                            if(radio.audioService.isPlaying())
                            {
                                if(radio.audioService.isStreaming())
                                {
                                    radio.cacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    radio.cacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(radio.audioService.isPaused())
                            {
                                radio.cacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                    }
                    j++;
                }
            } else
            {
                // With no audio service, only the cached-flag clearing runs, using the same
                // protection rule as above.
                int count = radio.playlist.size();
                changed = false;
                int j = 0;
                while(j < count && !isCancelled())
                {
                    AudioItem item = radio.playlist.getItem(j);
                    if(item != null)
                    {
                        String key = item.getUri();
                        if(radio.cacheService.isTracked(key) && radio.cacheService.getItem(key).isCached() && (!keepProtected || !key.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex()))))
                        {
                            radio.cacheService.setCached(key, false);
                            changed = true;
                        }
                    }
                    j++;
                }
            }
        } else
        {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean)obj;
        // The adapter is told to redraw only for an uncancelled run that changed at least one
        // entry; a null adapter is skipped.
        if(!isCancelled() && result.booleanValue())
        {
            BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set by the creator before execute; both doInBackground and onPostExecute dereference it.
     */
    Radio91811 radio;
}
