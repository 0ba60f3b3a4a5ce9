/*
 * Completes the playlist manager's background work for the activity. LOADED and EXPANDED both take
 * the manager's current playlist, apply the repeat and shuffle modes the activity had, sync it
 * with the player service and rebind the list; LOADED also saves it and refreshes the playback
 * controls, while EXPANDED hides the refresh spinner. NOT_LOADED falls back to expanding the
 * playlist from resources, and an ERROR whose status is ERROR_EXPANDING hides the spinner.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91831$PlaylistManagerReceiver extends
		BroadcastReceiver {
	final Radio91831 activity;

	public Radio91831$PlaylistManagerReceiver(Radio91831 radio) {
		super();
		activity = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Decided before activity.playlist is replaced, so it compares the service's playlist
			// with the previous one: the service is handed the new list only when it is bound and
			// holds no playlist or that same one. A true value therefore also means audioService
			// is non-null, which the setPlaylist call below needs.
			boolean useNewPlaylist = true;
			if ((activity.audioService == null)
					|| ((activity.audioService.getPlaylist() != null) && !activity.audioService
							.getPlaylist()
							.isSamePlaylist(activity.playlist))) {
				useNewPlaylist = false;
			}

			// The modes are read first because getPlaylistMode falls back to the activity's
			// current playlist when no mode is stored.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Radio91831_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				// syncServicePlaylist may move the new list's current index onto the service's
				// current track before the adapter is rebound.
				activity.syncServicePlaylist(activity.playlist);

				activity.updateListAdapter(activity.getListView());

				// Saving sets this list as the manager's current playlist and sends it a SAVE
				// request.
				activity.savePlaylist();

				if (useNewPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.refreshPlaybackUi();

				// A paused player gets its position timer restarted, as the Paused state broadcast
				// would do.
				if ((activity.audioService != null) && activity.isPlayingPlaylist()) {
					boolean isPaused = (activity.audioService
							.getState() == PlayerState.Paused);

					if (isPaused) {
						if (activity.positionTimer != null) {
							activity.positionTimer.start();
						}
					}
				}
			}
		} else if ("com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// expandPlaylist also shows the refresh spinner, which the EXPANDED and
			// ERROR_EXPANDING branches hide.
			activity.expandPlaylist();
		} else if ("com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean useNewPlaylist = true;
			if ((activity.audioService == null)
					|| ((activity.audioService.getPlaylist() != null) && !activity.audioService
							.getPlaylist()
							.isSamePlaylist(activity.playlist))) {
				useNewPlaylist = false;
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Radio91831_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.updateListAdapter(activity.getListView());

				if (useNewPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Runs even when the manager has no current playlist, so the spinner is hidden after
			// any EXPANDED broadcast.
			activity.hideRefreshSpinner();
		} else if ("com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			// nothing to do once the playlist is saved
		} else if ("com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String status = intent
					.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws for a STATUS that names no PlaylistStatus constant; statuses
				// other than ERROR_EXPANDING are ignored.
				PlaylistStatus playlistStatus = PlaylistStatus
						.valueOf(status);

				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshSpinner();
					break;
				default:
					break;
				}
			}
		}
	}
}
