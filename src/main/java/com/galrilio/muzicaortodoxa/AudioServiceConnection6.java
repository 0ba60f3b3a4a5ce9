package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection6 implements ServiceConnection {
	final Radio91847 activity;

	AudioServiceConnection6(final Radio91847 theActivity) {
		activity = theActivity;
	}	
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		// The service reference is set before the refresh and play-state calls below, which read
		// it.
		activity.audioService = (AudioService)((ServiceBinder)service).getService();
		activity.serviceConnected = true;
		activity.updatePlayButtons(activity.audioService.isPlaying());
		activity.updateNowPlaying();
		if (activity.audioService != null && activity.isPlayingThisPlaylist()) {
			// Binding again while this playlist is paused starts the paused blink again.
			if (activity.audioService.getState() == PlayerState.Paused) {
				activity.progressTimer.start();
			}
		}
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist playlist = activity.audioService.getPlaylist();
			// An empty or missing service playlist gets this activity's playlist; otherwise the
			// same one held by the service replaces the local one.
			if (playlist == null || playlist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setRepeatMode(activity.getPlaybackMode());
			}
			else if (activity.playlist.hasSameSource(playlist)) {
				// The service holds this same playlist: take it over
				activity.playlist = playlist;
				activity.audioService.refresh();
				activity.audioService.setRepeatMode(activity.getPlaybackMode());
				activity.getPlaybackMode();
				final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			activity.getPlaybackMode();
			// The saved selection and scroll are put back only when a first sync is still pending.
			if (activity.initialTrackPending) {
				activity.refreshList(activity.getListView());
				activity.updateNowPlaying();
			}
		}
	}
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		activity.serviceConnected = false;
	}
}
