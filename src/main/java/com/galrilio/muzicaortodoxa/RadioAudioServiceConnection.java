/*
 * Wires the bound audio service into Radio91831: it stores the service, syncs the play/pause
 * buttons and playback UI, and restarts the position timer when a playlist is paused. It then
 * reconciles playlists: an empty service gets the activity's playlist, while a service holding a
 * playlist from the same source keeps its copy, which the activity and its list adapter adopt.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioAudioServiceConnection implements ServiceConnection {
	final Radio91831 radio;

	RadioAudioServiceConnection(Radio91831 r) {
		radio = r;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder wrapping an AudioService; any other binder throws
		// ClassCastException here.
		radio.audioService = (AudioService) ((ServiceBinder) service)
				.getService();
		radio.isServiceBound = true;
		radio.updatePlayPauseButtons(radio.audioService.isPlaying());
		radio.refreshPlaybackUi();
		if (radio.audioService != null && radio.isPlayingPlaylist()
				&& radio.audioService.getState() == PlayerState.Paused) {
			radio.positionTimer.start();
		}
		if (radio.playlist != null && radio.audioService != null) {
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			// A null or zero-size service playlist counts as empty, so the activity's playlist is
			// pushed along with the current repeat mode.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refresh();
				radio.audioService.setRepeatMode(radio.getRepeatMode());
			} else if (radio.playlist.hasSameSource(servicePlaylist)) {
				radio.playlist = servicePlaylist;
				radio.audioService.refresh();
				radio.audioService.setRepeatMode(radio.getRepeatMode());
				radio.getRepeatMode();
				PlaylistAdapter adapter = (PlaylistAdapter) radio
						.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}
			radio.getRepeatMode();
			if (radio.initialSync) {
				radio.updateListAdapter(radio.getListView());
				radio.refreshPlaybackUi();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the bound flag is cleared; audioService keeps its last reference.
		radio.isServiceBound = false;
	}
}
