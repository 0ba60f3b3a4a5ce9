/*
 * Runs in the background over Radio91819's playlist and syncs each tracked cache entry with the
 * player. It clears cached marks, starts queued downloads under auto-cache, and sets the PLAYING,
 * STREAMING, PAUSED or STOPPED statuses. With no AudioService connected, it only clears cached
 * marks. The Boolean result tells onPostExecute whether to redraw the list adapter. Cancellation
 * is checked before each item.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask3 extends AsyncTask<Object, Object, Object>
{
    /**
     * Assigned by the caller before execute; it is used with no null check.
     */
    Radio91819 activity;

    // Brings the cache entries of the playlist in line with the player state; returns whether anything changed.
    @Override
    protected final Object doInBackground(Object aobj[])
    {
        Boolean boolean1;
        if(activity.playlist != null && activity.cacheService != null)
        {
            // Protection spares the entry at the current playlist index from being uncached;
            // auto-cache lets QUEUED entries start downloading.
            boolean flag = CacheSettings.isProtectionEnabled();
            boolean flag1 = CacheSettings.isAutoCacheEnabled();
            if(activity.audioService != null)
            {
                // flag2 holds only when the service plays this playlist; otherwise the empty item
                // stands as current, so no row matches.
                boolean flag2 = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem audioitem;
                if(flag2)
                    audioitem = activity.audioService.getCurrentItem();
                else
                    audioitem = AudioItem.empty();
                int j = activity.playlist.size();
                boolean flag3 = false;
                // The size is fixed at the loop start, and the loop ends early once the task is
                // cancelled.
                for(int k = 0; k < j && !isCancelled(); k++)
                {
                    AudioItem audioitem1 = activity.playlist.getItem(k);
                    if(audioitem1 != null)
                    {
                        String s = audioitem1.getUri();
                        // flag4 marks the service's current item.
                        boolean flag4 = audioitem1.isSameAs(audioitem);
                        if(activity.cacheService.isTracked(s))
                        {
                            CacheItem cacheitem = activity.cacheService.getItem(s);
                            // Example: with protection on and current index 0, item 0 stays
                            // cached, and every other tracked, cached item is set uncached.
                            if(cacheitem.isCached() && !(flag && s.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()))))
                            {
                                activity.cacheService.setCached(s, false);
                                flag3 = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            if(flag1 && cachestate == CacheState.QUEUED)
                            {
                                // Downloads start only for cacheable, non-local items, and are not
                                // counted as a change.
                                if(audioitem1.isCacheable() && !audioitem1.getTrackType().isLocal())
                                    activity.cacheService.download(audioitem1.getUri(), false, false);
                            } else
                            if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag2 || !flag4))
                            {
                                // Playback statuses left on items that are no longer current are
                                // reset to STOPPED.
                                activity.cacheService.setStatus(s, CacheState.STOPPED);
                                flag3 = true;
                            }
                        }
                        // The current row gets STREAMING or PLAYING while the player plays, PAUSED
                        // when it is paused, and nothing otherwise, whether or not the cache
                        // tracks it.
                        if(flag2 && flag4)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(s, CacheState.STREAMING);
                                    flag3 = true;
                                } else
                                {
                                    activity.cacheService.setStatus(s, CacheState.PLAYING);
                                    flag3 = true;
                                }
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(s, CacheState.PAUSED);
                                flag3 = true;
                            }
                        }
                    }
                }

                // True if any write happened, even one that did not alter a value.
                boolean1 = Boolean.valueOf(flag3);
            } else
            {
                // With no player, only cached marks are cleared, sparing the protected current
                // entry.
                boolean flag5 = false;
                int l = activity.playlist.size();
                for(int i = 0; i < l && !isCancelled(); i++)
                {
                    AudioItem audioitem2 = activity.playlist.getItem(i);
                    if(audioitem2 != null)
                    {
                        String s1 = audioitem2.getUri();
                        if(activity.cacheService.isTracked(s1) && activity.cacheService.getItem(s1).isCached() && !(flag && s1.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()))))
                        {
                            activity.cacheService.setCached(s1, false);
                            flag5 = true;
                        }
                    }
                }

                boolean1 = Boolean.valueOf(flag5);
            }
        } else
        {
            // With no playlist or no cache service there is nothing to sync.
            boolean1 = Boolean.valueOf(false);
        }
        return boolean1;
    }

    /**
     * Nothing to undo; AsyncTask skips onPostExecute after a cancel.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // Redraws only when the task was not cancelled and something changed.
        if(!isCancelled() && boolean1.booleanValue())
        {
            // The cast gives access to notifyDataSetChanged.
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
