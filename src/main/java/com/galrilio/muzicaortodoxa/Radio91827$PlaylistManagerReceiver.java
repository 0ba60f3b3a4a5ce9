/*
 * Applies the playlist manager service's results to the activity. A loaded or expanded playlist
 * takes the saved repeat mode and the current shuffle mode, replaces the activity's playlist, is
 * synced to the playback service and is shown. A failed load falls back to expanding from
 * resources, and an expansion error hides the refresh spinner. PLAYLIST_SAVED is accepted and
 * ignored.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91827$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio91827 radio;

	public Radio91827$PlaylistManagerReceiver(Radio91827 radioActivity)
	{
		super();
		this.radio = radioActivity;
	}

	@Override
	public void onReceive(Context context,Intent intent)
	{
		String action = intent.getAction();

		if ("com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// This is computed before the playlist is replaced. matches compares the service's
			// playlist with the old activity playlist, so the service is only updated if it had no
			// playlist or was playing this one.
			boolean adjustPlayback = (this.radio.audioService != null) &&
					((this.radio.audioService.getPlaylist() == null) ||
							(this.radio.audioService.getPlaylist().matches(this.radio.playlist)));

			// The new playlist does not carry the user's modes. Repeat comes from preferences, and
			// shuffle from the still-current playlist or the service.
			RepeatMode repeatMode = this.radio.getPlaybackMode();

			PlaylistMode playlistMode = this.radio.getPlaylistMode();
			Playlist newPlaylist = Radio91827_PlaylistManager.getPlaylist();
			if (newPlaylist != null)
			{
				newPlaylist.setRepeatMode(repeatMode);
				newPlaylist.setPlaylistMode(playlistMode);

				this.radio.playlist = newPlaylist;
				Radio91827.updateServicePlaylist(this.radio, this.radio.playlist);

				this.radio.refreshList(this.radio.getListView());
				// Only the load path saves here. The expand path asks the manager itself to save,
				// through SAVE_AFTER_EXPANDING.
				this.radio.savePlaylist();

				if (adjustPlayback)
				{
					this.radio.audioService.setPlaylist(this.radio.playlist);
					this.radio.audioService.refresh();
				}

				this.radio.updatePlaybackUi();

				// If the service is paused on this playlist, the blink timer is restarted, as the
				// Paused broadcast would do.
				if ((this.radio.audioService != null) && (this.radio.isPlayingPlaylist()) &&
						(this.radio.audioService.getState() == PlayerState.Paused))
				{
					if (this.radio.progressTimer != null) {
						this.radio.progressTimer.start();
					}
				}
			}
		}
		else if ("com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// A failed load expands from resources instead. That shows the spinner until
			// PLAYLIST_EXPANDED or an ERROR arrives.
			this.radio.expandPlaylist();
		}
		else if ("com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean adjustPlayback = (this.radio.audioService != null) &&
					((this.radio.audioService.getPlaylist() == null) ||
							(this.radio.audioService.getPlaylist().matches(this.radio.playlist)));

			RepeatMode repeatMode = this.radio.getPlaybackMode();

			PlaylistMode playlistMode = this.radio.getPlaylistMode();
			Playlist newPlaylist = Radio91827_PlaylistManager.getPlaylist();
			if (newPlaylist != null)
			{
				newPlaylist.setRepeatMode(repeatMode);
				newPlaylist.setPlaylistMode(playlistMode);

				this.radio.playlist = newPlaylist;
				Radio91827.updateServicePlaylist(this.radio, this.radio.playlist);
				this.radio.refreshList(this.radio.getListView());

				if (adjustPlayback)
				{
					this.radio.audioService.setPlaylist(this.radio.playlist);
					this.radio.audioService.refresh();
				}
			}
			// The spinner is hidden even when the manager returned no playlist.
			this.radio.hideRefreshProgress();
		} else if (!"com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			if ("com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
					// effect, since it ends the refresh started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							this.radio.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
