/*
 * Reacts to the playlist manager's broadcasts for the Radio91844 activity. When a load or an
 * expansion finishes, the result is taken from Radio91844_PlaylistManager's static playlist,
 * synced with the audio service and shown in the list. A failed load falls back to an expansion.
 * The end of an expansion, or an ERROR_EXPANDING status, hides the refresh spinner. Whether the
 * service is handed the new playlist is decided before activity.playlist is replaced.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91844$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio91844 activity;
    
    public Radio91844$PlaylistManagerReceiver(Radio91844 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        RepeatMode repeatMode;
        PlaylistMode playlistMode;
        Playlist pl;
        boolean startPlayback;
        if ("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // startPlayback is computed against the old activity.playlist. It is true when the
            // service holds no playlist or holds the same playlist as the activity.
            startPlayback = false;
            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    startPlayback = true;
                }
            }
            repeatMode = activity.getPlaybackMode();
            playlistMode = activity.getPlaylistMode();
            // The loaded playlist comes from the manager's static field; the saved repeat mode
            // and the current shuffle mode are applied.
            pl = Radio91844_PlaylistManager.getPlaylist();
            // A null static playlist leaves the activity's list and the service as they were.
            if (pl != null) {
                activity.playlist = pl;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // syncPlaylist carries the service's current track and player state over to the
                // new object before updateList redraws and restores the scroll position.
                Radio91844.syncPlaylist(activity, activity.playlist);
                activity.updateList(activity.getListView());
                // The loaded result is saved back through the manager straight away. The expanded
                // branch below does not save, because expandPlaylist already asks for
                // SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if (startPlayback) {
                    // audioService is non-null here, because startPlayback can only be true when
                    // it was.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updatePlaybackState();
                // If the service is paused on this playlist, the ticker is restarted, as the
                // Paused state broadcast would do.
                if (activity.audioService != null) {
                    if (activity.isPlayingPlaylist()) {
                        if (activity.audioService.getState() == PlayerState.Paused) {
                            if (activity.progressTicker != null) {
                                activity.progressTicker.start();
                            }
                        }
                    }
                }
            }
        } else if ("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A load that yields no playlist turns into a fresh expansion, which also shows the
            // refresh spinner.
            activity.expandPlaylist();
        } else if ("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same sequence as PLAYLIST_LOADED, without the save and without the ticker restart.
            startPlayback = false;
            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    startPlayback = true;
                }
            }
            repeatMode = activity.getPlaybackMode();
            playlistMode = activity.getPlaylistMode();
            pl = Radio91844_PlaylistManager.getPlaylist();
            if (pl != null) {
                activity.playlist = pl;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Radio91844.syncPlaylist(activity, activity.playlist);
                activity.updateList(activity.getListView());
                if (startPlayback) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when no playlist came back, so it ends together with the
            // expansion.
            activity.hideRefreshProgress();
        } else if ("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws if STATUS is not a PlaylistStatus name. Only ERROR_EXPANDING has
                // an effect: it ends the spinner that expandPlaylist started.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
