package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * The background pass reads and changes the cache service's states. onPostExecute touches the list
 * adapter only when that pass reports a change.
 */
final class PlaylistStatusTask extends AsyncTask
{

    Radio91845 radio;

    PlaylistStatusTask()
    {
    }

    // Brings the cache service's per-track states in line with the player; returns whether anything changed.
    protected final Object doInBackground(Object aobj[])
    {
        boolean changed;
        if (radio.playlist != null && radio.audioCacheService != null)
        {
            boolean cacheEnabled = SettingsUtils.isCacheEnabled();
            boolean queueReset = SettingsUtils.isQueueResetEnabled();
            if (radio.audioService != null)
            {
                // Only the player's current item can be playing or streaming; on a different
                // playlist the empty item matches nothing.
                boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                AudioItem current = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = radio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.get(i);
                    if (audioitem != null)
                    {
                        String s = audioitem.getUrl();
                        boolean isCurrent = audioitem.isSameAs(current);
                        if (radio.audioCacheService.contains(s))
                        {
                            CacheItem cacheitem = radio.audioCacheService.get(s);
                            // A cached flag is dropped when caching is disabled or the file is
                            // missing, so the list never claims a file that cannot be used.
                            if (cacheitem.isCached() && !(cacheEnabled && radio.cacheFileExists(s)))
                            {
                                radio.audioCacheService.setCached(s, false);
                                changed = true;
                            }
                            CacheState state = cacheitem.getState();
                            // With queue reset on, queued cacheable remote items are dequeued.
                            // Local sources stay queued. This branch does not set changed.
                            if (queueReset && state == CacheState.QUEUED)
                            {
                                if (audioitem.isCacheable() && !audioitem.getSource().isLocal())
                                    radio.audioCacheService.setQueued(audioitem.getUrl(), false, false);
                            } else
                            if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                radio.audioCacheService.setState(s, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state is then taken from the player. It is written
                        // even when unchanged, so changed is always true while playing or paused.
                        if (samePlaylist && isCurrent)
                        {
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                {
                                    radio.audioCacheService.setState(s, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    radio.audioCacheService.setState(s, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setState(s, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without a player bound, only stale cached flags are corrected; playback states
                // are left as they are.
                int count = radio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.get(i);
                    if (audioitem != null)
                    {
                        String s = audioitem.getUrl();
                        if (radio.audioCacheService.contains(s) && radio.audioCacheService.get(s).isCached() && !(cacheEnabled && radio.cacheFileExists(s)))
                        {
                            radio.audioCacheService.setCached(s, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        return Boolean.valueOf(changed);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean)obj;
        // A cancelled task does not refresh the list even when its result says something changed.
        if (!isCancelled() && result.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)radio.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
