/*
 * Turns the cache service's broadcasts into updates on the activity given to the constructor,
 * reading and writing its playlist, title and list directly. The track is found through the
 * FROM_URI extra.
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
public class Radio91835$AudioCacheServiceReceiver extends BroadcastReceiver {

	final Radio91835 radio;

	public Radio91835$AudioCacheServiceReceiver(Radio91835 activity) {
		super();
		radio = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio91835 activity = radio;
		String action = intent.getAction();
		String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
		// position is -1 when there is no playlist or URI, or when the URI is not listed; the
		// title then falls back to the raw URI.
		int position = activity.playlist != null && fromUri != null ? activity.playlist.indexOfUri(fromUri) : -1;
		String title = position != -1 ? activity.playlist.getItem(position).getTitle() : fromUri;
		if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			activity.setTrackTitle(activity.getString(R.string.downloading, title));
		} else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			activity.setTrackTitle(activity.getString(R.string.downloaded, title));
			if (position != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false))
				activity.playTrack(position);
		} else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
			// Errors carry their text in the FILE extra; a missing or empty one leaves the title
			// as it was.
			String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
			if (error != null && error.length() > 0)
				activity.setTrackTitle(error);
		}
		// The list is redrawn for every action, DELETED included.
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
