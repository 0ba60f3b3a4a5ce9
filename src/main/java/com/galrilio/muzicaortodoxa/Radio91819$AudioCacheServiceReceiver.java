/*
 * Receives the cache service's broadcasts for the owner activity, which registers it in onStart
 * and unregisters it in onStop. Each broadcast's source URI is first matched to a playlist entry
 * so the title line can name the track.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Shows how a download goes in the title line, plays a track downloaded to be played, and redraws
 * the list, whose rows show what is cached.
 */
public class Radio91819$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio91819 owner;

    public Radio91819$AudioCacheServiceReceiver(Radio91819 radio)
    {
        this.owner = radio;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
        // The index is -1 when there is no playlist, no URI, or the URI is not in the playlist;
        // the raw URI, possibly null, is then shown in place of a title.
        int index = this.owner.playlist != null && fromUri != null ? this.owner.playlist.indexOfUri(fromUri) : -1;
        String title = index != -1 ? this.owner.playlist.getItem(index).getTitle() : fromUri;
        if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            this.owner.setTrackTitle(this.owner.getString(R.string.downloading, title));
        }
        else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            this.owner.setTrackTitle(this.owner.getString(R.string.downloaded, title));
            // Autoplay needs a playlist match because playTrackAt takes an index, and an
            // ALREADY_IN_CACHE broadcast carrying the flag plays as well.
            if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false))
            {
                this.owner.playTrackAt(index);
            }
        }
        else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action))
        {
            // Error text arrives in the FILE extra; an absent or empty one leaves the current
            // title untouched.
            String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
            if (error != null && error.length() > 0)
            {
                this.owner.setTrackTitle(error);
            }
        }
        // Reached for every action, DELETED and unmatched ones included, so rows that show cache
        // state redraw after any cache change.
        BaseAdapter listAdapter = (BaseAdapter)this.owner.getListAdapter();
        if (listAdapter != null)
        {
            listAdapter.notifyDataSetChanged();
        }
    }
}
