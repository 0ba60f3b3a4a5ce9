/*
 * Walks the playlist of radio in the background to bring each track's cache flag and play state in
 * the cache service into line with the player, then redraws the list adapter on the UI thread if
 * anything changed. With no audio service, only stale cached flags are cleared. With one, the loop
 * also marks the current track as playing, streaming or paused, stops other entries left playing
 * or streaming, and can start downloads of queued items.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistStatusTask extends AsyncTask
{

    /**
     * The constructor does not set this, so it must be assigned before execute; doInBackground
     * dereferences it without a check.
     */
    Radio91845 radio;

    PlaylistStatusTask()
    {
    }

    // Brings the cache service's per-track states in line with the player; returns whether anything changed.
    protected final Object doInBackground(Object aobj[])
    {
        boolean changed;
        // If the playlist or the cache service is missing, nothing is touched and the result is
        // false.
        if (radio.playlist != null && radio.audioCacheService != null)
        {
            // Both settings are read once per run, so a change made during the loop only takes
            // effect on the next run.
            boolean cacheEnabled = CacheSettings.isProtectionEnabled();
            boolean queueReset = CacheSettings.isAutoCacheEnabled();
            if (radio.audioService != null)
            {
                // When the service is playing a different playlist, the checks below make every
                // playing or streaming entry here STOPPED and give none a new play state, whatever
                // isSameAs returns for the empty item.
                boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem current = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = radio.playlist.size();
                changed = false;
                // isCancelled is checked before each item, so a cancel stops the loop between
                // items and keeps the changes already made.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.getItem(i);
                    if (audioitem != null)
                    {
                        String s = audioitem.getUri();
                        boolean isCurrent = audioitem.isSameAs(current);
                        if (radio.audioCacheService.isTracked(s))
                        {
                            CacheItem cacheitem = radio.audioCacheService.getItem(s);
                            // A cached flag is dropped unless protection is on and the key is the
                            // current track's.
                            if (cacheitem.isCached() && !(cacheEnabled && s.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex()))))
                            {
                                radio.audioCacheService.setCached(s, false);
                                changed = true;
                            }
                            CacheState state = cacheitem.getState();
                            // With auto caching on, queued cacheable remote items are downloaded.
                            // Local sources stay queued. This branch does not set changed.
                            if (queueReset && state == CacheState.QUEUED)
                            {
                                if (audioitem.isCacheable() && !audioitem.getTrackType().isLocal())
                                    radio.audioCacheService.download(audioitem.getUri(), false, false);
                            } else
                            if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                radio.audioCacheService.setStatus(s, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This does not depend on isTracked, so setStatus is called for the
                        // current track even when its key is not yet tracked; a current track that
                        // is neither playing nor paused keeps its status.
                        if (samePlaylist && isCurrent)
                        {
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                {
                                    radio.audioCacheService.setStatus(s, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    radio.audioCacheService.setStatus(s, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setStatus(s, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without a player only the cached-flag rule applies, and play states are left as
                // they are.
                int count = radio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.getItem(i);
                    if (audioitem != null)
                    {
                        String s = audioitem.getUri();
                        if (radio.audioCacheService.isTracked(s) && radio.audioCacheService.getItem(s).isCached() && !(cacheEnabled && s.equals(radio.playlist.getUriAt(radio.playlist.getCurrentIndex()))))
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
        // The adapter is redrawn only when the loop reported a change and the task was not
        // cancelled.
        if (!isCancelled() && result.booleanValue())
        {
            // With no adapter, nothing is redrawn.
            BaseAdapter baseadapter = (BaseAdapter)radio.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
