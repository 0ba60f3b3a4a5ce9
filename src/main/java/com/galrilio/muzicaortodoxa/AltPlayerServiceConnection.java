package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltPlayerServiceConnection implements ServiceConnection
{
	final Radio91830 radio;

	AltPlayerServiceConnection(Radio91830 owner)
	{
		radio = owner;
	}

	/**
	 * Keep a reference to the player service and synchronize the UI to its state.
	 */
	@Override
	public final void onServiceConnected(ComponentName inputParameters, IBinder serviceBinder)
	{
		radio.audioService = (AudioService) ((ServiceBinder) serviceBinder).getService();
		radio.serviceBound = true;
		Radio91830 activity = radio;
		Radio91830.refreshPlayerState();
		radio.updatePlaybackState();
		// A paused service that is playing this activity's playlist is resumed once the connection
		// is made.
		if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
		{
			Radio91830.resumePlayback(radio);
		}
		if (radio.playlist != null && radio.audioService != null)
		{
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			// An empty service playlist takes the activity's playlist; a differing one replaces
			// the activity's, so the service's playlist wins when it has items.
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.reset();
				AudioService service = radio.audioService;
				activity = radio;
				int repeatMode = Radio91830.getRepeatMode();
				service.setRepeatMode(repeatMode);
			}
			else if (radio.playlist.differsFrom(servicePlaylist))
			{
				radio.playlist = servicePlaylist;
				radio.audioService.reset();
				AudioService service = radio.audioService;
				activity = radio;
				int repeatMode = Radio91830.getRepeatMode();
				service.setRepeatMode(repeatMode);
				activity = radio;
				Radio91830.getRepeatMode();
				PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(servicePlaylist);
				}
			}
			activity = radio;
			Radio91830.getRepeatMode();
			// The saved list and scroll positions are restored only after the playlist is settled.
			if (radio.pendingScroll)
			{
				Radio91830.restoreListPosition(radio);
				Radio91830.restoreScrollPosition(radio);
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName inputParameters)
	{
		radio.serviceBound = false;
	}
}
