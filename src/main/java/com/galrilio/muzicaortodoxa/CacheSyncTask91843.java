/*
 * Runs in the background to bring the cache service's per-track records for Radio91843 in line
 * with the playlist and the audio service. Each item the cache service tracks may lose its cached
 * flag, be sent to download when queued, or be marked stopped, and the item the audio service is
 * on is marked streaming, playing or paused. With no audio service only cached flags are cleared.
 * The Boolean result says whether anything changed, and onPostExecute uses it to refresh the list
 * adapter.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask91843 extends AsyncTask
{

    /**
     * Must be set before execute: the constructor leaves it null and doInBackground reads it at
     * once.
     */
    Radio91843 activity;

    CacheSyncTask91843()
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
        // No playlist or no cache service means nothing to sync and no refresh.
        if(activity.playlist == null || activity.cacheService == null){
            return new Boolean(false);
        }
        // Both settings are read once into locals, so a change during the pass applies from the
        // next run.
        flag2 = CacheSettings.isProtectionEnabled();
        flag3 = CacheSettings.isAutoCacheEnabled();
        flag = false;
        if(activity.audioService != null)
        {
            // When the activity shows a different playlist from the service, the current-track
            // comparison is made against AudioItem.empty() instead of the service's item.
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
                // Cancellation is checked before each item, so a cancelled pass stops early with
                // the changes made so far.
                if(i >= j || isCancelled())
                    break;
                AudioItem audioitem1 = activity.playlist.getItem(i);
                if(audioitem1 != null)
                {
                    String s = audioitem1.getUri();
                    boolean flag4 = audioitem1.isSameAs(audioitem);
                    if(activity.cacheService.isTracked(s))
                    {
                        cacheitem = activity.cacheService.getItem(s);
                        // Cached flags are kept only when protection is on and only for the URI at
                        // the playlist's current index. For example, with protection on and index
                        // 2 holding U, only U keeps its flag.
                        if(cacheitem.isCached() && (!flag2 || !s.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()))))
                        {
                            activity.cacheService.setCached(s, false);
                            flag = true;
                        }
                        cachestate = cacheitem.getState();
                        if(flag3 && cachestate == CacheState.QUEUED)
                        {
                            if(audioitem1.isCacheable() && !audioitem1.getTrackType().isLocal())
                                activity.cacheService.download(audioitem1.getUri(), false, false);
                        } else
                        if(cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING)
                            if(!flag1 || !flag4)
                            {
                                // A playing or streaming record that is not the service's current
                                // item in this playlist is set to STOPPED.
                                activity.cacheService.setStatus(s, CacheState.STOPPED);
                                flag = true;
                            }
                    }
                    // The live state is written even for untracked URIs, because this block sits
                    // outside the tracked check.
                    if(flag1 && flag4)
                        if(activity.audioService.isPlaying())
                        {
                            // Playing splits into STREAMING or PLAYING by the service's streaming
                            // flag; a paused service gives PAUSED, and a stopped one writes
                            // nothing.
                            if(activity.audioService.isStreaming())
                            {
                                activity.cacheService.setStatus(s, CacheState.STREAMING);
                                flag = true;
                            } else
                            {
                                activity.cacheService.setStatus(s, CacheState.PLAYING);
                                flag = true;
                            }
                        } else
                        if(activity.audioService.isPaused())
                        {
                            activity.cacheService.setStatus(s, CacheState.PAUSED);
                            flag = true;
                        }
                }
                i++;
            } while(true);
        } else
        {
            int k = activity.playlist.size();
            int l = 0;
            while(l < k && !isCancelled())
            {
                AudioItem audioitem2 = activity.playlist.getItem(l);
                if(audioitem2 != null)
                {
                    String s1 = audioitem2.getUri();
                    // Without an audio service only the cached-flag rule runs, and states are left
                    // alone.
                    if(activity.cacheService.isTracked(s1) && activity.cacheService.getItem(s1).isCached() && (!flag2 || !s1.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()))))
                    {
                        activity.cacheService.setCached(s1, false);
                        flag = true;
                    }
                }
                l++;
            }
        }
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
        // The adapter is redrawn only if the pass finished and changed something.
        if(!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter listadapter = (BaseAdapter)activity.getListAdapter();
            if(listadapter != null)
                listadapter.notifyDataSetChanged();
        }
    }
}
