/*
 * Turns audio cache broadcasts into title-line text for the Radio91841 activity it was built with.
 * It reads that activity's playlist and list adapter directly, so it is only registered between
 * the activity's onStart and onStop.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives notifications from the audio cache service: shows how a download goes in the title
 * line, plays a track downloaded to be played, and redraws the list, whose rows show what is
 * cached.
 *
 */
public class Radio91841$AudioCacheServiceReceiver extends BroadcastReceiver
{
	final Radio91841 radio;

    public Radio91841$AudioCacheServiceReceiver(final Radio91841 radio)
    {
        super();
        this.radio = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
        // The URI is looked up in the loaded playlist. The index is -1 when there is no playlist,
        // no FROM_URI extra, or the URI is not in it, and then the raw URI is shown as the title.
        final int index = radio.playlist != null && fromUri != null ? radio.playlist.indexOfUri(fromUri) : -1;
        final String title = index != -1 ? radio.playlist.getItem(index).getTitle() : fromUri;
        if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            Radio91841.accessSetTrackTitle(radio, radio.getString(R.string.downloading, title));
        } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            Radio91841.accessSetTrackTitle(radio, radio.getString(R.string.downloaded, title));
            // Autoplay needs both the AUTOPLAY extra and a playlist row, because playTrack takes
            // an index, not a URI.
            if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false)) {
                radio.playTrack(index);
            }
        } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
            final String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
            // A missing or empty FILE extra leaves the title as it was.
            if (error != null && error.length() > 0) {
                Radio91841.accessSetTrackTitle(radio, error);
            }
        }
        // This runs for every action, including DELETED, which has no branch above, so rows
        // showing cache state redraw after any cache change.
        BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
