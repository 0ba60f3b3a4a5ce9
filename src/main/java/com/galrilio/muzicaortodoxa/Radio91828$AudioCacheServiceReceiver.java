/*
 * Turns audio-cache broadcasts into feedback on the owning activity. The title line reports
 * downloading, downloaded or an error. A finished download with the AUTOPLAY flag starts that
 * track. The list is redrawn so rows can show cache state. The broadcast's FROM_URI is looked up
 * in the activity's playlist once, and that index serves both the displayed title and playback.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Broadcast receiver for audio cache messages
 */
public class Radio91828$AudioCacheServiceReceiver extends BroadcastReceiver {

    final Radio91828 activity;

    public Radio91828$AudioCacheServiceReceiver(Radio91828 activity) {
        this.activity = activity;
    }

    /**
     * Shows how a download goes in the title line, plays a track downloaded to be played, and
     * redraws the list, whose rows show what is cached.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
        // Index is -1 when there is no playlist, no URI, or the URI is not in the playlist; the
        // title then falls back to the raw URI, which may itself be null.
        int index = activity.playlist != null && fromUri != null ? activity.playlist.indexOfUri(fromUri) : -1;
        String title = index != -1 ? activity.playlist.getItem(index).getTitle() : fromUri;
        if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            activity.setTrackTitle(activity.getString(R.string.downloading, title));
        } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            activity.setTrackTitle(activity.getString(R.string.downloaded, title));
            if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false)) {
                activity.playTrack(index);
            }
        } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
            if (error != null && error.length() > 0) {
                activity.setTrackTitle(error);
            }
        }
        // Runs for every registered action, including DELETED, which has no branch above.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
