/*
 * Reconciles, on a background thread, the audio cache service's per-URI records with the radio's
 * playlist and, when the audio service is bound, with its current playback. For each playlist
 * entry the cache tracks, it clears the cached flag unless protection keeps the current track.
 * Under auto caching it starts queued downloads; otherwise it resets stale PLAYING or STREAMING
 * marks, and it sets PLAYING, STREAMING or PAUSED on the entry being played. It returns whether
 * any record changed, and onPostExecute then refreshes the list adapter on the UI thread.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheCleanupTask extends AsyncTask
{

    CacheCleanupTask()
    {
    }

    protected final Object doInBackground(Object aobj[])
    {
        boolean flag1 = false;
        // Without both a playlist and a cache service there is nothing to reconcile, so the task
        // reports no change.
        if(radio.playlist == null || radio.audioCacheService == null)
        {
            if(radio.playlist == null);
            if(radio.audioCacheService == null);
            return new Boolean(flag1);
        }
        boolean flag = CacheSettings.isProtectionEnabled();
        boolean flag2 = CacheSettings.isAutoCacheEnabled();
        if(radio.audioService != null)
        {
            // When the service plays another playlist, the empty item is compared instead, so no
            // entry here counts as the current track.
            boolean flag3 = radio.playlist.matches(radio.audioService.getPlaylist());
            AudioItem audioitem;
            int i;
            int j;
            if(flag3)
                audioitem = radio.audioService.getCurrentItem();
            else
                audioitem = AudioItem.empty();
            i = radio.playlist.size();
            j = 0;
            // The size is read once before the loop, and isCancelled is checked on each pass, so a
            // cancel stops the scan between items.
            while(j < i && !isCancelled()) 
            {
                AudioItem audioitem1 = radio.playlist.getItem(j);
                if(audioitem1 != null)
                {
                    String s = audioitem1.getUri();
                    boolean flag4 = audioitem1.isSameAs(audioitem);
                    if(radio.audioCacheService.isTracked(s))
                    {
                        // getItem is reached only after isTracked has confirmed the URI is known
                        // to the cache service.
                        CacheItem cacheitem = radio.audioCacheService.getItem(s);
                        if(cacheitem.isCached())
                        {
                            boolean flag8;
                            // A cached entry keeps its flag only when protection is enabled and it
                            // is the current track.
                            if(flag && s.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())))
                                flag8 = true;
                            else
                                flag8 = false;
                            if(!flag8)
                            {
                                radio.audioCacheService.setCached(s, false);
                                flag1 = true;
                            }
                        }
                        CacheState cachestate = cacheitem.getState();
                        // Queued remote cacheable items are downloaded when auto caching is on.
                        // Otherwise, PLAYING or STREAMING marks left on any non-current item are
                        // reset to STOPPED.
                        if(flag2 && cachestate == CacheState.QUEUED)
                        {
                            if(audioitem1.isCacheable() && !audioitem1.getTrackType().isLocal())
                                radio.audioCacheService.download(audioitem1.getUri(), false, false);
                        } else
                        if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag3 || !flag4))
                        {
                            radio.audioCacheService.setStatus(s, CacheState.STOPPED);
                            flag1 = true;
                        }
                    }
                    // The entry the service is on gets its status from live playback: STREAMING or
                    // PLAYING while playing, PAUSED while paused; when neither applies its status
                    // is left as it is.
                    if(flag3 && flag4)
                        if(radio.audioService.isPlaying())
                        {
                            if(radio.audioService.isStreaming())
                            {
                                radio.audioCacheService.setStatus(s, CacheState.STREAMING);
                                flag1 = true;
                            } else
                            {
                                radio.audioCacheService.setStatus(s, CacheState.PLAYING);
                                flag1 = true;
                            }
                        } else
                        if(radio.audioService.isPaused())
                        {
                            radio.audioCacheService.setStatus(s, CacheState.PAUSED);
                            flag1 = true;
                        }
                }
                j++;
            }
        } else
        {
            // Without a bound audio service, only the cached flags are cleared; statuses stay
            // untouched because there is no playback to compare them with.
            int k = radio.playlist.size();
            int l = 0;
            while(l < k && !isCancelled()) 
            {
                AudioItem audioitem2 = radio.playlist.getItem(l);
                if(audioitem2 != null)
                {
                    String s1 = audioitem2.getUri();
                    if(radio.audioCacheService.isTracked(s1) && radio.audioCacheService.getItem(s1).isCached())
                    {
                        boolean flag6;
                        if(flag && s1.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex())))
                            flag6 = true;
                        else
                            flag6 = false;
                        if(!flag6)
                        {
                            radio.audioCacheService.setCached(s1, false);
                            flag1 = true;
                        }
                    }
                }
                l++;
            }
        }
        return new Boolean(flag1);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object obj)
    {
        // A cancelled task skips the UI refresh even if records changed.
        if(isCancelled())
            return;
        boolean flag = ((Boolean)obj).booleanValue();
        // The adapter is told to redraw only when at least one record changed, so an unchanged
        // scan causes no list refresh.
        if(flag)
        {
            BaseAdapter baseadapter = (BaseAdapter)radio.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    Radio91833 radio;
}
