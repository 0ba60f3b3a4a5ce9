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
		activity.serviceBound = true;
		Radio91847.refreshState();
		activity.updateNowPlaying();
		if (activity.audioService != null && activity.isPlayingThisPlaylist()) {
			// Binding again while this playlist is paused starts playback again.
			if (activity.audioService.getState() == PlayerState.Paused) {
				Radio91847.resumePlayback(activity);
			}
		}
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist playlist = activity.audioService.getPlaylist();
			// An empty or missing service playlist gets this activity's playlist; otherwise a
			// changed one held by the service replaces the local one.
			if (playlist == null || playlist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.reload();
				activity.audioService.setPlaybackMode(Radio91847.getPlaybackMode());
			}
			else if (activity.playlist.hasChanged(playlist)) {
				// The service holds a different playlist: take it over
				activity.playlist = playlist;
				activity.audioService.reload();
				activity.audioService.setPlaybackMode(Radio91847.getPlaybackMode());
				Radio91847.getPlaybackMode();
				final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.onPlaylistChanged(playlist);
				}
			}
			Radio91847.getPlaybackMode();
			// The saved selection and scroll are put back only when a first sync is still pending.
			if (activity.needsInitialSync) {
				Radio91847.restorePlaylistSelection(activity);
				Radio91847.restoreScrollPosition(activity);
			}
		}
	}
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		activity.serviceBound = false;
	}
}
