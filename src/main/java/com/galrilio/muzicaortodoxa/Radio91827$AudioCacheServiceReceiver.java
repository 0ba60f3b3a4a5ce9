/*
 * Turns the cache service's broadcasts into screen updates. Each broadcast URI is matched to a
 * playlist row to get a title. The title line then shows download progress or the error text. A
 * finished download that asked for autoplay is played, and the list is always redrawn.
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
public class Radio91827$AudioCacheServiceReceiver extends BroadcastReceiver
{
	final Radio91827 radio;

	public Radio91827$AudioCacheServiceReceiver(Radio91827 radioActivity)
	{
		super();
		this.radio = radioActivity;
	}

	@Override
	public void onReceive(Context context,Intent intent)
	{
		String action = intent.getAction();
		String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
		// The index is -1 when there is no playlist, no URI extra, or the URI is not in the
		// playlist. In that case the title falls back to the raw URI, which may itself be null.
		int index = (radio.playlist != null && fromUri != null) ? radio.playlist.indexOfUri(fromUri) : -1;
		String title = (index != -1) ? radio.playlist.getItem(index).getTitle() : fromUri;
		if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action))
		{
			radio.setTrackTitle(radio.getString(R.string.downloading, title));
		}
		else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			radio.setTrackTitle(radio.getString(R.string.downloaded, title));
			// Autoplay needs a resolved index, because playTrack takes a playlist position. A
			// download started with AUTOPLAY false, or one for a URI missing from the playlist,
			// only updates the title.
			if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false))
			{
				radio.playTrack(index);
			}
		}
		else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action))
		{
			// The error text is read from the FILE extra. An empty or missing value leaves the
			// previous title on screen.
			String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
			if (error != null && error.length() > 0)
			{
				radio.setTrackTitle(error);
			}
		}
		// This runs for every action, DELETED included, so the rows redraw their cached state even
		// when no branch above matched.
		BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
}
