/*
 * Relays the audio cache service's broadcasts to the list activity. It resolves the broadcast's
 * source URI to a playlist row, writes a download or error line into the track title, and starts
 * playback when a finished download was flagged for autoplay. It then redraws the list so rows can
 * reflect the new cache state. The activity creates and registers it in onStart and unregisters it
 * in onStop.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives the audio cache service broadcasts.
 */
public class Radio91834$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Activity whose title, playlist and list adapter each broadcast updates; its playlist may
     * still be null while an expandable playlist is loading.
     */
    final Radio91834 radioActivity;

    public Radio91834$AudioCacheServiceReceiver(Radio91834 radiolist)
    {
        radioActivity = radiolist;
    }

    /**
     * Shows how a download goes in the title line, plays a track downloaded to be played, and
     * redraws the list, whose rows show what is cached.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
        // Index of the track in the current playlist, or -1 when there is no playlist or no
        // FROM_URI extra; -1 is also the not-found value that the title fallback and the autoplay
        // check test below.
        int index = radioActivity.playlist != null && fromUri != null ? radioActivity.playlist.indexOfUri(fromUri) : -1;
        // For a URI outside the list the raw URI is shown, so a download started elsewhere is
        // still named.
        String title = index != -1 ? radioActivity.playlist.getItem(index).getTitle() : fromUri;

        if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            radioActivity.setTrackTitle(radioActivity.getString(R.string.downloading, title));
        } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            radioActivity.setTrackTitle(radioActivity.getString(R.string.downloaded, title));
            // Autoplay needs a resolved index, so a download of a URI not in the list is only
            // reported, never played.
            if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false)) {
                radioActivity.playTrackAt(index);
            }
        } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
            // The error text travels in the FILE extra; a missing or empty value leaves the
            // current title as it is.
            String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
            if (error != null && error.length() > 0) {
                radioActivity.setTrackTitle(error);
            }
        }

        // Runs for every action, including DELETED, which has no branch above, so rows that depend
        // on the cache are redrawn after a delete too.
        BaseAdapter adapter = (BaseAdapter) radioActivity.getListAdapter();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
