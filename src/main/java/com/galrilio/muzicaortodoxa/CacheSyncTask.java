/*
 * Runs in the background to make the cache state of each playlist entry of a Radio91847 activity
 * agree with the playback service and the cache settings, then asks the list to redraw when
 * anything changed. doInBackground reads the activity, its playlist, its audio service and its
 * cache service on the worker thread, and it returns a Boolean on every path. onPostExecute runs
 * on the UI thread and notifies the adapter only for true. The activity field has no constructor
 * and must be assigned before execute, since doInBackground dereferences it first thing.
 */
package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask
{
    // Brings the cache entries of the playlist in line with the playback state; returns true when the list needs redrawing.
    protected final Object doInBackground(Object params[])
    {
        if (activity.playlist != null && activity.audioCacheService != null)
        {
            // Both settings are read once per run, so a change made during the loop applies from
            // the next run.
            boolean audioCacheClearEnabled = CacheSettings.isProtectionEnabled();
            boolean audioCacheAutoLoadEnabled = CacheSettings.isAutoCacheEnabled();
            if (activity.audioService != null)
            {
                // The service's current item is used only when the service's playlist matches this
                // one; otherwise no entry can count as current.
                boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (playingThisPlaylist)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int itemCount = activity.playlist.size();
                boolean changed = false;
                // isCancelled() is tested before each item, so a cancel stops the walk between
                // items, and AsyncTask then calls onCancelled instead of onPostExecute.
                for (int i = 0; i < itemCount && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    // Null entries are skipped and leave changed as it was.
                    if (item != null)
                    {
                        String audioitemUrl = item.getUri();
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(audioitemUrl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioitemUrl);
                            // A cached flag is cleared unless protection is on and the url is the
                            // current track's.
                            if (cacheItem.isCached() && (!audioCacheClearEnabled || !audioitemUrl.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()))))
                            {
                                activity.audioCacheService.setCached(audioitemUrl, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // With auto caching on, a queued entry is only re-enqueued, and only for
                            // a downloadable item that is not local; queued entries are never
                            // moved to stopped.
                            if (audioCacheAutoLoadEnabled && cacheState == CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.getTrackType().isLocal())
                                    activity.audioCacheService.download(item.getUri(), false, false);
                            } else
                            if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem))
                            {
                                activity.audioCacheService.setStatus(audioitemUrl, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even when the url has no cache entry, so setStatus may be
                        // called for a url that isTracked() rejected.
                        if (playingThisPlaylist && isCurrentItem)
                        {
                            // A playing service marks the current entry STREAMING or PLAYING, and
                            // a paused one marks it PAUSED; any other state writes nothing. Each
                            // write sets changed even when the status was already the same, so a
                            // playing current item requests a redraw on every run.
                            if (activity.audioService.isPlaying())
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(audioitemUrl, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.audioCacheService.setStatus(audioitemUrl, CacheState.PLAYING);
                                    changed = true;
                                }
                            else
                            if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(audioitemUrl, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }

                return new Boolean(changed);
            } else
            {
                // With no audio service bound, only the cached-flag rule runs; no state is set,
                // downloaded or stopped.
                boolean changed = false;
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String audioitemUrl = item.getUri();
                        if (activity.audioCacheService.isTracked(audioitemUrl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioitemUrl);
                            if (cacheItem.isCached() && (!audioCacheClearEnabled || !audioitemUrl.equals(activity.playlist.getUriAt(activity.playlist.getCurrentIndex()))))
                            {
                                activity.audioCacheService.setCached(audioitemUrl, false);
                                changed = true;
                            }
                        }
                    }
                }

                return new Boolean(changed);
            }
        } else
        if (activity.playlist != null)
        {
            AudioCacheService cacheService = activity.audioCacheService;
        }
        // This is reached when the playlist or the cache service is null; false means no redraw.
        return new Boolean(false);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        // Every path of doInBackground returns a Boolean, so this cast holds.
        if (isCancelled() || !changed.booleanValue())
            return;
        // The adapter is cast to BaseAdapter for notifyDataSetChanged; when no adapter is set, the
        // change is dropped.
        BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }

    Radio91847 activity;
}
