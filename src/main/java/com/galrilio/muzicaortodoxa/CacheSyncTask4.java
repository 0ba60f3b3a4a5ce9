/*
 * Reconciles the audio cache with a Radio91825 playlist off the UI thread. doInBackground walks
 * the playlist and unmarks completed cache entries. It starts preloads for queued ones, stops
 * stale PLAYING or STREAMING entries and copies the player's live state onto the current item,
 * returning whether any cache status changed. onPostExecute runs on the UI thread and refreshes
 * the list adapter only when that result is true and the task was not cancelled. Both settings
 * flags are read once at the start of a run.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask4 extends AsyncTask
{
    /**
     * Must be assigned before execute(), because doInBackground dereferences it at once on the
     * worker thread.
     */
    Radio91825 radio;
    
    /**
     * Sync the audio cache with the current playlist.
     */
    @Override
    protected final Object doInBackground(Object... params)
    {
        // Set by setCached and setStatus calls. A download() call alone does not mark a change.
        boolean bChanged = false;
        
        // With no playlist or no cache service, nothing is reconciled and the result is false.
        if(radio.playlist != null && radio.audioCacheService != null)
        {
            boolean bCleanupCache = CacheSettings.isProtectionEnabled();
            boolean bPreload = CacheSettings.isAutoCacheEnabled();
            
            // The full pass needs the player service. Without it, only the unmarking of completed
            // entries runs.
            if(radio.audioService != null)
            {
                // Get the audio playlist from the service to examine its items
                Playlist listPlayer = radio.audioService.getPlaylist();
                
                // Test if our playlist is the playlist currently playing
                boolean bInSync = radio.playlist.isSamePlaylist(listPlayer);
                
                // Get the current player item, or an empty item if the playlists differ
                AudioItem item = bInSync ? radio.audioService.getCurrentItem() : AudioItem.empty();
                
                // Iterate each item in the playlist to examine cache status and perform 
                // cache operations as required
                int nItems = radio.playlist.size();
                // Cancellation is checked before each item, so a cancelled task stops partway
                // through and returns the changes made so far.
                for(int i = 0; i < nItems && !isCancelled(); i++)
                {
                    AudioItem current = radio.playlist.getItem(i);
                    
                    if(current != null)
                    {
                        String id = current.getUri();
                        
                        // When the playlists differ, item is AudioItem.empty(). Every use of
                        // bCurrent below is paired with bInSync, so in that case no entry is
                        // treated as current.
                        boolean bCurrent = current.isSameAs(item);
                        
                        boolean bCached = radio.audioCacheService.isTracked(id);
                        // Perform cache related operations for the item
                        if(bCached)
                        {
                            CacheItem cacheItem = radio.audioCacheService.getItem(id);
                            
                            // Complete items are removed unless cleanup is enabled and the item is in use
                            if(cacheItem.isCached())
                            {
                                // This compares against the playlist's own current index, not the
                                // player's item, so it applies even when bInSync is false. With
                                // protection on and id equal to the URI at that index, bRemove is
                                // false and the entry stays. With protection off, every completed
                                // entry is unmarked, including that one.
                                boolean bRemove = !(bCleanupCache && id.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())));
                                if(bRemove)
                                {
                                    radio.audioCacheService.setCached(id, false);
                                    bChanged = true;
                                }
                            }
                            
                            // Only QUEUED, PLAYING and STREAMING lead to further work here; other
                            // states are left untouched.
                            CacheState state = cacheItem.getState();
                            
                            // With preloading enabled, queued items that are not local start caching
                            if(bPreload && state == CacheState.QUEUED)
                            {
                                // Queued items that are not cacheable or whose track type is local
                                // are never downloaded, even with preloading on.
                                if(current.isCacheable() && !current.getTrackType().isLocal())
                                {
                                    radio.audioCacheService.download(current.getUri(), false, false);
                                }
                            }
                            else if(state == CacheState.PLAYING || state == CacheState.STREAMING)
                            {
                                // Stop any playing or streaming item that is not the player's current one
                                boolean stop = true;
                                
                                if(bInSync && bCurrent)
                                    stop = false;
                                
                                if(stop)
                                {
                                    radio.audioCacheService.setStatus(id, CacheState.STOPPED);
                                    bChanged = true;
                                }
                            }
                        }
                        
                        // Update the player state and current item
                        if(bInSync && bCurrent)
                        {
                            // Playing takes precedence over paused. When the player is neither,
                            // the current entry's status is left as it was.
                            if(radio.audioService.isPlaying())
                            {
                                if(radio.audioService.isStreaming())
                                {
                                    radio.audioCacheService.setStatus(id, CacheState.STREAMING);
                                    bChanged = true;
                                }
                                else
                                {
                                    radio.audioCacheService.setStatus(id, CacheState.PLAYING);
                                    bChanged = true;
                                }
                            }
                            else if(radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setStatus(id, CacheState.PAUSED);
                                bChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without the player, only the removal of complete cached items is done
                int nItems = radio.playlist.size();
                for(int i = 0; i < nItems && !isCancelled(); i++)
                {
                    AudioItem current = radio.playlist.getItem(i);
                    
                    if(current != null)
                    {
                        String id = current.getUri();
                        boolean bCached = radio.audioCacheService.isTracked(id);
                        if(bCached)
                        {
                            CacheItem cacheItem = radio.audioCacheService.getItem(id);
                            
                            if(cacheItem.isCached())
                            {
                                boolean bRemove = !(bCleanupCache && id.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())));
                                if(bRemove)
                                {
                                    radio.audioCacheService.setCached(id, false);
                                    bChanged = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        else if(radio.playlist != null)
        {
            AudioCacheService cacheService = radio.audioCacheService;
        }
        
        // Boxed so that AsyncTask can hand it to onPostExecute as an Object.
        return new Boolean(bChanged);
    }
    
    @Override
    protected final void onCancelled()
    {
        
    }
    
    /**
     * If data may have changed, the list adapter is notified.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
        // doInBackground always returns a non-null Boolean, so this cast and the unboxing below
        // hold.
        Boolean bChanged = (Boolean)result;
        
        if(!isCancelled())
        {
            if(bChanged)
            {
                // The adapter must be a BaseAdapter, or this cast throws. Notifying it makes the
                // list re-read the updated cache states.
                BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged(); 
            }
        }
    }
}
