/*
 * Applies the playlist manager service's results to the owner activity. A loaded or expanded
 * playlist is read from Radio91819_PlaylistManager's current playlist, given the repeat mode and
 * shuffle mode the activity reports, handed to the audio service and shown in the list. A failed
 * load falls back to an expansion. Loading also saves the playlist right away, while the expansion
 * branch hides the refresh spinner whether or not a playlist came back.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91819$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio91819 owner;

    public Radio91819$PlaylistManagerReceiver(Radio91819 radio)
    {
        this.owner = radio;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // The service only follows the new playlist when it has none or plays this one.
            boolean updateService = this.owner.audioService != null
                    && (this.owner.audioService.getPlaylist() == null
                    || this.owner.audioService.getPlaylist().matches(this.owner.playlist));

            // Both modes are read before owner.playlist is replaced: getPlaybackMode still answers
            // from the old playlist, so the new list keeps the user's shuffle choice.
            RepeatMode repeatMode = this.owner.readRepeatMode();
            PlaylistMode playlistMode = this.owner.getPlaybackMode();
            Playlist loadedPlaylist = Radio91819_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
                // The field is replaced only after updateService was computed, so that test still
                // concerns the playlist the service was following.
                this.owner.playlist = loadedPlaylist;
                this.owner.playlist.setRepeatMode(repeatMode);
                this.owner.playlist.setPlaylistMode(playlistMode);
                // applyPlaylistToService can carry the service's current index and player state
                // into the new list when the two correspond; it can also return without handing
                // the list over.
                this.owner.applyPlaylistToService(this.owner.playlist);
                this.owner.refreshListAdapter(this.owner.getListView());

                // Only the LOADED branch saves at once; expandPlaylist asks the manager for
                // SAVE_AFTER_EXPANDING instead.
                this.owner.savePlaylist();

                if (updateService)
                {
                    this.owner.audioService.setPlaylist(this.owner.playlist);
                    this.owner.audioService.refresh();
                }

                this.owner.updatePlaybackDisplay();

                // A paused service gets stopProgressTimer, the same call the Paused case of the
                // audio receiver makes.
                if (this.owner.audioService != null && this.owner.isPlaylistPlaying() && this.owner.audioService.getState() == PlayerState.Paused)
                {
                    this.owner.stopProgressTimer();
                }
            }
        }
        else if ("com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // A NOT_LOADED result falls back to expandPlaylist, which rebuilds from the track
            // resource arrays and shows the refresh spinner.
            this.owner.expandPlaylist();
        }
        else if ("com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean updateService = this.owner.audioService != null
                    && (this.owner.audioService.getPlaylist() == null
                    || this.owner.audioService.getPlaylist().matches(this.owner.playlist));

            RepeatMode repeatMode = this.owner.readRepeatMode();
            PlaylistMode playlistMode = this.owner.getPlaybackMode();
            Playlist expandedPlaylist = Radio91819_PlaylistManager.getCurrentPlaylist();

            if (expandedPlaylist != null)
            {
                this.owner.playlist = expandedPlaylist;
                this.owner.playlist.setRepeatMode(repeatMode);
                this.owner.playlist.setPlaylistMode(playlistMode);
                this.owner.applyPlaylistToService(this.owner.playlist);
                this.owner.refreshListAdapter(this.owner.getListView());

                if (updateService)
                {
                    this.owner.audioService.setPlaylist(this.owner.playlist);
                    this.owner.audioService.refresh();
                }
            }

            // Hidden even when no playlist came back, so the spinner started by expandPlaylist
            // does not stay up.
            this.owner.hideRefreshProgress();
        }
        else if (!"com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String status = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");

            if (status != null)
            {
                switch (PlaylistStatus.valueOf(status))
                {
                    case ERROR_EXPANDING:
                        this.owner.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
