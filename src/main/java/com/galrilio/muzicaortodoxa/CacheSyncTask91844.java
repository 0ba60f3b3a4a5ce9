/*
 * Runs for Radio91844 off the UI thread and walks the playlist by index, checking for cancellation
 * before each item. With an audio service it compares each item against the service's current
 * item, adjusts cache records for tracked URIs and then writes the live play state for the current
 * one. Without a service it only clears cached flags. onPostExecute uses the Boolean result to
 * decide whether to notify the list adapter.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings cache flags and play states for every playlist item in line with
 * the cache settings and the audio service. It returns true only when something changed.
 */
final class CacheSyncTask91844 extends AsyncTask
{

    /**
     * Assigned by the creator before execute, since the constructor does not set it.
     */
    Radio91844 activity;

    CacheSyncTask91844()
    {
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean flag;
        CacheItem cacheitem;
        CacheState cachestate;
        boolean flag1;
        boolean flag2;
        boolean flag3;
        // Returns false straight away when either the playlist or the cache service is missing.
        if(activity.playlist == null || activity.audioCacheService == null){
            return new Boolean(false);
        }
        flag2 = CacheSettings.isProtectionEnabled();
        flag3 = CacheSettings.isAutoCacheEnabled();
        flag = false;
        if(activity.audioService != null)
        {
            // True when the activity and service share a playlist; only then is the service's
            // current item used, otherwise AudioItem.empty().
            flag1 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem audioitem;
            int i;
            int j;
            if(flag1)
                audioitem = activity.audioService.getCurrentItem();
            else
                audioitem = AudioItem.empty();
            j = activity.playlist.size();
            i = 0;
            do
            {
                if(i >= j || isCancelled())
                    break;
                AudioItem audioitem1 = activity.playlist.getItem(i);
                if(audioitem1 != null)
                {
                    String s = audioitem1.getUri();
                    // Marks this row as the service's current item, which decides between STOPPED
                    // and the live states below.
                    boolean flag4 = audioitem1.isSameAs(audioitem);
                    if(activity.audioCacheService.isTracked(s))
                    {
                        cacheitem = activity.audioCacheService.getItem(s);
                        // A cached flag is cleared unless protection is on and the key is the current
                        // track's.
                        if(cacheitem.isCached() && (!flag2 || !s.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()))))
                        {
                            // With protection off, every tracked cached row is cleared here, the
                            // current track included.
                            activity.audioCacheService.setCached(s, false);
                            flag = true;
                        }
                        cachestate = cacheitem.getState();
                        // Queued items are sent on to download only while auto caching is on.
                        // Local or non-cacheable sources are never queued.
                        if(flag3 && cachestate == CacheState.QUEUED)
                        {
                            if(audioitem1.isCacheable() && !audioitem1.getTrackType().isLocal())
                                activity.audioCacheService.download(audioitem1.getUri(), false, false);
                        } else
                        if(cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING)
                            if(!flag1 || !flag4)
                            {
                                // Playing or streaming records for rows other than the current
                                // item of a shared playlist go to STOPPED.
                                activity.audioCacheService.setStatus(s, CacheState.STOPPED);
                                flag = true;
                            }
                    }
                    // Runs for untracked URIs too, since it sits outside the tracked check.
                    if(flag1 && flag4)
                        if(activity.audioService.isPlaying())
                        {
                            // While playing, the streaming flag picks STREAMING over PLAYING.
                            if(activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setStatus(s, CacheState.STREAMING);
                                flag = true;
                            } else
                            {
                                activity.audioCacheService.setStatus(s, CacheState.PLAYING);
                                flag = true;
                            }
                        } else
                        if(activity.audioService.isPaused())
                        {
                            // A stopped service, neither playing nor paused, leaves the row's
                            // status unchanged.
                            activity.audioCacheService.setStatus(s, CacheState.PAUSED);
                            flag = true;
                        }
                }
                i++;
            } while(true);
        } else
        {
            // With no audio service only cached flags are touched, by the same protection rule.
            int k = activity.playlist.size();
            int l = 0;
            while(l < k && !isCancelled())
            {
                AudioItem audioitem2 = activity.playlist.getItem(l);
                if(audioitem2 != null)
                {
                    String s1 = audioitem2.getUri();
                    if(activity.audioCacheService.isTracked(s1) && activity.audioCacheService.getItem(s1).isCached() && (!flag2 || !s1.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()))))
                    {
                        activity.audioCacheService.setCached(s1, false);
                        flag = true;
                    }
                }
                l++;
            }
        }
        // True if any flag or status was written during the pass, even one cut short by cancel.
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // A cancelled task or an unchanged pass skips the adapter refresh, and a missing adapter
        // is tolerated.
        if(!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter listadapter = (BaseAdapter)activity.getListAdapter();
            if(listadapter != null)
                listadapter.notifyDataSetChanged();
        }
    }
}
