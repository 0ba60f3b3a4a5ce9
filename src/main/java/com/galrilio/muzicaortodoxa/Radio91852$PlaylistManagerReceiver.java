/*
 * Finishes the playlist loading and expansion that the activity asked Radio91852_PlaylistManager
 * for. The result is not in the intent; it is read from the manager's static current playlist and
 * then becomes activity.playlist. The repeat and playlist modes are captured before that swap. A
 * not-loaded result starts an expansion instead. Both a finished expansion and a failed one take
 * down the refresh spinner.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results: it adopts the loaded or expanded playlist, carries over the
 * playlist mode, applies the saved repeat mode, and syncs the service.
 */
public class Radio91852$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio91852 activity;

	public Radio91852$PlaylistManagerReceiver(Radio91852 radio91852) {
		super();
		activity = radio91852;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// The check runs against the old activity playlist, before it is replaced. It is also
			// true when the service has no playlist yet, so the new playlist is then pushed to the
			// service as well.
			boolean isPlaying = false;
			if (activity.audioService != null) {
				Playlist audioServicePlaylist = activity.audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(activity.playlist)) {
					isPlaying = true;
				}
			}
			// Both modes are read before the swap, because getPlaylistMode falls back to
			// activity.playlist when no mode was saved.
			RepeatMode currentRepeatMode = activity.getRepeatMode();
			PlaylistMode currentPlaylistMode = activity.getPlaylistMode();
			Playlist loadedPlaylist = Radio91852_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {

				// Repeat and playlist modes are copied onto the new playlist, so loading never
				// resets what the user picked.
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(currentRepeatMode);
				activity.playlist.setPlaylistMode(currentPlaylistMode);

				activity.applyPlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				// Only a load triggers a save here. Expansion requests already carry
				// SAVE_AFTER_EXPANDING.
				activity.savePlaylist();
				if (isPlaying) {
					// isPlaying can only be true when audioService was non-null, so this
					// dereference is guarded.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateNowPlaying();

				// If the service sits paused on this playlist, the pause timer is started again,
				// as the Paused state case would do.
				if (activity.audioService != null
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused
						&& activity.trackInfoLoader != null) {
					activity.trackInfoLoader.start();
				}
			}
		} else if ("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A missing saved playlist is rebuilt from the station's resource arrays, which later
			// arrives here as PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		} else if ("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlaying = false;
			if (activity.audioService != null) {
				Playlist audioServicePlaylist = activity.audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(activity.playlist)) {
					isPlaying = true;
				}
			}
			RepeatMode currentRepeatMode = activity.getRepeatMode();
			PlaylistMode currentPlaylistMode = activity.getPlaylistMode();
			Playlist expandedPlaylist = Radio91852_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(currentRepeatMode);
				activity.playlist.setPlaylistMode(currentPlaylistMode);
				activity.applyPlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				if (isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when the manager had no playlist to hand over.
			activity.hideRefreshProgress();
		} else if ("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusStr = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
			if (statusStr != null) {
				// valueOf throws on a status name that PlaylistStatus lacks. Of the statuses, only
				// ERROR_EXPANDING has an effect, which is clearing the spinner left by
				// expandPlaylist.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
				switch (playlistStatus) {
					default:
						return;
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						return;
				}
			}
		}
	}
}
