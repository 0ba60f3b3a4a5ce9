/*
 * Background AsyncTask that walks a Radio91848 activity's playlist and updates the audio cache
 * service so each tracked entry's cached flag and playback state match the current settings and
 * the playing item. Its result reports whether any cache write was made. onPostExecute, on the UI
 * thread, then has the list adapter redraw. activity is a plain field with no constructor and must
 * be set before the task is executed.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncWorkerTask extends AsyncTask
{
    // Brings the cache entries of the playlist in line with the playback state; returns true when the list needs redrawing.
    protected final Object doInBackground(Object params[])
    {
        if (activity.playlist != null && activity.audioCacheService != null)
        {
            // The settings are sampled once, so every entry in this run sees the same values.
            boolean autoClearEnabled = CacheSettings.isProtectionEnabled();
            boolean autoLoadEnabled = CacheSettings.isAutoCacheEnabled();
            if (activity.audioService != null)
            {
                // playlistPlayingThis gates every current-item rule below: when the service plays
                // another playlist, the empty item is compared instead and no entry is treated as
                // current.
                boolean playlistPlayingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (!playlistPlayingThis)
                    currentItem = AudioItem.empty();
                else
                    currentItem = activity.audioService.getCurrentItem();
                int itemCount = activity.playlist.size();
                boolean cacheModified = false;
                // Cancellation is polled before each item; a cancelled run skips onPostExecute, so
                // its result is discarded.
                for (int i = 0; i < itemCount && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String url = item.getUri();
                        boolean isCurrentlyPlaying = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // The cached flag is cleared unless protection is on and the url is
                            // the current track's.
                            if (cacheItem.isCached() && (!autoClearEnabled || !url.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()))))
                            {
                                activity.audioCacheService.setCached(url, false);
                                cacheModified = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // A QUEUED entry is never set to STOPPED. With auto caching on, the
                            // else branch is skipped and a download is requested only for
                            // cacheable, non-local items. With auto caching off, the stop check
                            // still needs PLAYING or STREAMING.
                            if (autoLoadEnabled && cacheState == CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.getTrackType().isLocal())
                                    activity.audioCacheService.download(item.getUri(), false, false);
                            } else
                            if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playlistPlayingThis || !isCurrentlyPlaying))
                            {
                                activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                cacheModified = true;
                            }
                        }
                        // This block runs whether or not the url is tracked by the cache service.
                        if (playlistPlayingThis && isCurrentlyPlaying)
                        {
                            // The current entry is written on every run: STREAMING rather than
                            // PLAYING when the service is streaming, and PAUSED when it is paused.
                            // A stopped service writes nothing and leaves cacheModified as it was.
                            if (activity.audioService.isPlaying())
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                    cacheModified = true;
                                } else
                                {
                                    activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                    cacheModified = true;
                                }
                            else
                            if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                cacheModified = true;
                            }
                        }
                    }
                }

                return new Boolean(cacheModified);
            } else
            {
                // With no audio service, only the cached flags are cleared, using the same
                // protection rule for the current track; states stay as they are.
                boolean cacheModified = false;
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String url = item.getUri();
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.isCached() && (!autoClearEnabled || !url.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()))))
                            {
                                activity.audioCacheService.setCached(url, false);
                                cacheModified = true;
                            }
                        }
                    }
                }

                return new Boolean(cacheModified);
            }
        } else
        if (activity.playlist != null)
        {
            AudioCacheService cacheService = activity.audioCacheService;
        }
        // With a null playlist or cache service nothing is touched, and no redraw follows.
        return new Boolean(false);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object result)
    {
        Boolean cacheModified = (Boolean)result;
        // A false result from doInBackground leaves the list as drawn.
        if (isCancelled() || !cacheModified.booleanValue())
            return;
        BaseAdapter playlistAdapter = (BaseAdapter)activity.getListAdapter();
        if (playlistAdapter != null)
            playlistAdapter.notifyDataSetChanged();
    }

    Radio91848 activity;
}
