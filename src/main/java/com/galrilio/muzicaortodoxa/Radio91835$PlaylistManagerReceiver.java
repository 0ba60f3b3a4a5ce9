/*
 * Applies the playlist manager service's results to the activity. A loaded or expanded playlist
 * replaces the activity's playlist, keeps the current repeat and playlist modes, is synced with
 * the audio service and is shown in the list. A failed load asks the activity to expand instead,
 * and that result comes back here as PLAYLIST_EXPANDED. The playlist itself arrives through the
 * manager's static current-playlist slot, not through the intent.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91835$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio91835 radio;

	public Radio91835$PlaylistManagerReceiver(Radio91835 activity) {
		super();
		radio = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// playlist was loaded
			boolean replacePlaylist = !(radio.audioService == null
					|| (radio.audioService.getPlaylist() != null && !radio.audioService
							.getPlaylist()
							.isSamePlaylist(radio.playlist)));
			
			// app-specific
			RepeatMode repeatMode = radio.getRepeatMode();
			// Both modes are read before radio.playlist is replaced, because getPlaylistMode
			// prefers the old playlist's mode.
			PlaylistMode playlistMode = radio.getPlaylistMode();
			Playlist loadedPlaylist = Radio91835_PlaylistManager
					.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				radio.playlist = loadedPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);

				// ensure activity playlist and service playlist are in sync
				Radio91835.syncServicePlaylist(radio, radio.playlist);

				radio.updateList(radio.getListView());

				// Only the loaded branch saves. The expanded branch relies on the
				// SAVE_AFTER_EXPANDING request made by expandPlaylist.
				radio.savePlaylistToFile();

				// update audio service
				if (replacePlaylist) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}

				radio.updateNowPlaying();

				// A paused playlist restarts the blink timer, which the state receiver otherwise
				// starts only on a Paused broadcast.
				if (radio.audioService != null
						&& radio.isPlaylistPlaying()
						&& radio.audioService.getState() == PlayerState.Paused) {
					if (radio.progressTimer != null)
						radio.progressTimer.start();
				}
			}
		} else if ("com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			radio.expandPlaylist();
		} else if ("com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// playlist was expanded and saved to file
			boolean replacePlaylist = !(radio.audioService == null
					|| (radio.audioService.getPlaylist() != null && !radio.audioService
							.getPlaylist()
							.isSamePlaylist(radio.playlist)));

			// app-specific
			RepeatMode repeatMode = radio.getRepeatMode();
			PlaylistMode playlistMode = radio.getPlaylistMode();
			Playlist expandedPlaylist = Radio91835_PlaylistManager
					.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				radio.playlist = expandedPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);

				// ensure activity playlist and service playlist are in sync
				Radio91835.syncServicePlaylist(radio, radio.playlist);

				radio.updateList(radio.getListView());

				if (replacePlaylist) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
			}

			radio.stopRefreshAnimation();
		} else if ("com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			// playlist was saved to file
		} else if ("com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String status = intent
					.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
				// spinner.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					radio.stopRefreshAnimation();
					break;
				default:
					break;
				}
			}
		}
	}
}
