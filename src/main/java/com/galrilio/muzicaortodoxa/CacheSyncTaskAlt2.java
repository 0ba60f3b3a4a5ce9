/*
 * Reconciles the audio cache with a Radio91826 playlist on a background thread, with the same
 * rules as the Radio91825 version. Completed entries are unmarked unless protection covers the
 * playlist's current entry, and queued ones may be preloaded. PLAYING or STREAMING entries that
 * are not the player's current item are stopped, and the current item receives the player's state.
 * The UI-thread callback then notifies the list adapter when something changed.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskAlt2 extends AsyncTask
{
    /**
     * Must be set before execute(); doInBackground reads its playlist and services directly.
     */
    Radio91826 radio;
    
    @Override
    protected final Object doInBackground(Object... params)
    {
        // Becomes true on any setCached or setStatus call; preload downloads do not set it.
        boolean bChanged = false;
        
        // Missing playlist or cache service means no work and a false result.
        if(radio.playlist != null && radio.audioCacheService != null)
        {
            boolean bCleanupCache = CacheSettings.isProtectionEnabled();
            boolean bPreload = CacheSettings.isAutoCacheEnabled();
            
            // Without a bound player, only the unmarking of completed cache entries is done, in
            // the else branch.
            if(radio.audioService != null)
            {
                Playlist listPlayer = radio.audioService.getPlaylist();
                boolean bInSync = radio.playlist.isSamePlaylist(listPlayer);
                // bInSync is true only when the screen's playlist is the one the player is
                // running. Otherwise item is the empty item and no entry is matched as current.
                AudioItem item = bInSync ? radio.audioService.getCurrentItem() : AudioItem.empty();
                
                int nItems = radio.playlist.size();
                // The loop also ends once the task is cancelled, keeping the changes made so far.
                for(int i = 0; i < nItems && !isCancelled(); i++)
                {
                    AudioItem current = radio.playlist.getItem(i);
                    
                    if(current != null)
                    {
                        String id = current.getUri();
                        
                        boolean bCurrent = current.isSameAs(item);
                        
                        boolean bCached = radio.audioCacheService.isTracked(id);
                        if(bCached)
                        {
                            CacheItem cacheItem = radio.audioCacheService.getItem(id);
                            
                            if(cacheItem.isCached())
                            {
                                // Example: with protection enabled and this id equal to the URI at
                                // playlist.getCurrentIndex(), bRemove is false and the entry keeps
                                // its cached mark. Any other completed entry, or any entry when
                                // protection is off, is unmarked.
                                boolean bRemove = !(bCleanupCache && id.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())));
                                if(bRemove)
                                {
                                    radio.audioCacheService.setCached(id, false);
                                    bChanged = true;
                                }
                            }
                            
                            CacheState state = cacheItem.getState();
                            
                            // Preloading applies only to queued entries that are cacheable and not
                            // local.
                            if(bPreload && state == CacheState.QUEUED)
                            {
                                if(current.isCacheable() && !current.getTrackType().isLocal())
                                {
                                    radio.audioCacheService.download(current.getUri(), false, false);
                                }
                            }
                            else if(state == CacheState.PLAYING || state == CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING entry is stopped unless the player is on
                                // this very playlist and item.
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
                        
                        // Applies even to untracked ids, because this check sits outside the
                        // isTracked branch. It chooses STREAMING or PLAYING while playing and
                        // PAUSED while paused, and otherwise makes no change.
                        if(bInSync && bCurrent)
                        {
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
                int nItems = radio.playlist.size();
                // Cancellation is checked per item here too.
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
        
        // Boxed for AsyncTask's Object result.
        return new Boolean(bChanged);
    }
    
    @Override
    protected final void onCancelled()
    {
        
    }
    
    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean bChanged = (Boolean)result;
        
        // A cancelled task skips the refresh even if changes were made.
        if(!isCancelled())
        {
            if(bChanged)
            {
                // Requires a BaseAdapter; a null adapter is skipped.
                BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged(); 
            }
        }
    }
}
