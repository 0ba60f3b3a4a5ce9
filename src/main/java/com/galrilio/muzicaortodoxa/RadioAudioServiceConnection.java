package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the service and makes the activity's playlist and the service's agree.
 */
final class RadioAudioServiceConnection implements ServiceConnection {
	final Radio91831 radio;

	RadioAudioServiceConnection(Radio91831 r) {
		radio = r;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		radio.audioService = (AudioService) ((ServiceBinder) service)
				.getService();
		radio.isServiceBound = true;
		Radio91831.refreshTimeUi();
		radio.refreshPlaybackUi();
		// A paused player needs its paused UI restored after rebinding.
		if (radio.audioService != null && radio.isPlayingPlaylist()
				&& radio.audioService.getPlayerState() == PlayerState.Paused) {
			Radio91831.restorePausedState(radio);
		}
		if (radio.playlist != null && radio.audioService != null) {
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			// An empty or null service playlist takes the activity's playlist.
			if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.reloadPlaylist();
				radio.audioService.setSoundType(Radio91831.getSoundType());
			} else if (radio.playlist.differsFrom(servicePlaylist)) {
				radio.playlist = servicePlaylist;
				radio.audioService.reloadPlaylist();
				radio.audioService.setSoundType(Radio91831.getSoundType());
				Radio91831.getSoundType();
				PlaylistAdapter adapter = (PlaylistAdapter) radio
						.getListAdapter();
				if (adapter != null)
					adapter.updatePlaylist(servicePlaylist);
			}
			Radio91831.getSoundType();
			// The saved playlist and list position are restored only on the first sync.
			if (radio.initialSync) {
				Radio91831.loadSavedPlaylist(radio);
				Radio91831.restoreListPosition(radio);
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		radio.isServiceBound = false;
	}
}
