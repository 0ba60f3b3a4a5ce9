package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results. Loaded and expanded playlists replace the screen's playlist,
 * keep the shuffle mode, take the saved repeat mode and are synced into the service. A failed load
 * triggers a fresh expansion.
 */
public class Radio91842$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio91842 radio;

	public Radio91842$PlaylistManagerReceiver(Radio91842 activity) {
		super();
		radio = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Taken before the playlist is replaced: true when the service has no playlist or
			// holds the same one as the old screen playlist.
			boolean isPlaying =
					(radio.audioService != null) &&
					((radio.audioService.getPlaylist() == null) ||
							(radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));
			RepeatMode mode = radio.getPlaybackMode();
			PlaylistMode type = radio.getPlaylistMode();
			Playlist newList = Radio91842_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				// Keep the new playlist
				radio.playlist = newList;

				// Set properties of new playlist
				radio.playlist.setRepeatMode(mode);
				radio.playlist.setPlaylistMode(type);

				// Load the playlist into the service
				radio.syncServicePlaylist(radio.playlist);

				radio.updateListAdapter(radio.getListView());
				// Only the loaded branch saves again; expansion was already asked to save after
				// expanding.
				radio.savePlaylist();

				// Save audio service queue, in case it's paused
				if (isPlaying) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}

				// Update UI
				radio.updatePlaybackState();
				if ((radio.audioService != null) &&
						radio.isPlayingPlaylist() &&
						(radio.audioService.getState() == PlayerState.Paused)) {
					// Playlist was refreshed and status is paused
					if (radio.progressTicker != null) {
						radio.progressTicker.start();
					}
				}

			}
		} else if ("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			radio.expandPlaylist();
		} else if ("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlaying =
					(radio.audioService != null) &&
					((radio.audioService.getPlaylist() == null) ||
							(radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));
			RepeatMode mode = radio.getPlaybackMode();
			PlaylistMode type = radio.getPlaylistMode();
			Playlist newList = Radio91842_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				// Keep the new playlist
				radio.playlist = newList;

				// Set properties of new playlist
				radio.playlist.setRepeatMode(mode);
				radio.playlist.setPlaylistMode(type);

				// Load the playlist into the service
				radio.syncServicePlaylist(radio.playlist);

				radio.updateListAdapter(radio.getListView());

				// Save audio service queue, in case it's paused
				if (isPlaying) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
			}
			radio.hideProgress();
		} else if ("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do
		} else if ("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Only an expansion error needs the progress indicator cleared
			String statusStr =
					intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
			if (statusStr != null) {
				// valueOf throws on an unknown status string.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
				switch (status) {
					case ERROR_EXPANDING:
						radio.hideProgress();
						break;

					default:	
						break;
				}
			}
		}
	}
}
