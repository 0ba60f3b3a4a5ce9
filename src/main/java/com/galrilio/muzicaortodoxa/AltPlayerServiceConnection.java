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
		radio.serviceConnected = true;
		Radio91830 activity = radio;
		activity.updatePlayPauseButtons(activity.audioService.isPlaying());
		radio.refreshPlaybackState();
		// A paused service that is playing this activity's playlist gets its paused blink started
		// once the connection is made.
		if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused)
		{
			radio.progressTimer.start();
		}
		if (radio.playlist != null && radio.audioService != null)
		{
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			// An empty service playlist takes the activity's playlist; one built from the same
			// tracks replaces the activity's, so the service's copy and its state win.
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refresh();
				AudioService service = radio.audioService;
				activity = radio;
				RepeatMode repeatMode = activity.getRepeatMode();
				service.setRepeatMode(repeatMode);
			}
			else if (radio.playlist.hasSameSource(servicePlaylist))
			{
				radio.playlist = servicePlaylist;
				radio.audioService.refresh();
				AudioService service = radio.audioService;
				activity = radio;
				RepeatMode repeatMode = activity.getRepeatMode();
				service.setRepeatMode(repeatMode);
				activity = radio;
				activity.getRepeatMode();
				PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(servicePlaylist);
				}
			}
			activity = radio;
			activity.getRepeatMode();
			// The saved list and scroll positions are restored only after the playlist is settled.
			if (radio.initialSelectionPending)
			{
				radio.bindListAdapter(radio.getListView());
				radio.refreshPlaybackState();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName inputParameters)
	{
		radio.serviceConnected = false;
	}
}
