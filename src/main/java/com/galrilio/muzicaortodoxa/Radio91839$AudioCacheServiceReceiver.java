/*
 * Turns AudioCacheService broadcasts into feedback on the radio screen. Each broadcast's FROM_URI
 * extra is looked up in the activity's playlist to find a row and a title. The action then decides
 * what the title line says and whether that row starts playing, and finally the list adapter is
 * told to redraw. Its only state is the activity it was built with; Radio91839.onStart registers
 * it and onStop unregisters it.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio91839$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Radio91839 activity;

    public Radio91839$AudioCacheServiceReceiver(final Radio91839 activity) {
        this.activity = activity;
    }

    /**
     * Shows how a download goes in the title line, plays a track downloaded to be played, and
     * redraws the list, whose rows show what is cached.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
        // -1 means there is no row: no playlist yet, no FROM_URI extra, or indexOfUri found no
        // match. The raw URI is then used as the title, and it can be null.
        final int index = activity.playlist != null && fromUri != null ? activity.playlist.indexOfUri(fromUri) : -1;
        final String title = index != -1 ? activity.playlist.getItem(index).getTitle() : fromUri;
        if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            activity.setTrackTitle(activity.getString(R.string.downloading, title));
        } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            activity.setTrackTitle(activity.getString(R.string.downloaded, title));
            // Autoplay fires only when the URI maps to a row, because playTrackAt needs a playlist
            // index. The AUTOPLAY extra defaults to false when absent.
            if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false)) {
                activity.playTrackAt(index);
            }
        } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
            final String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
            // A missing or empty FILE extra leaves the current title unchanged.
            if (error != null && error.length() > 0) {
                activity.setTrackTitle(error);
            }
        }
        // Runs for every action, including DELETED, which has no branch of its own, so rows that
        // show cache state are redrawn after any cache change.
        final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
