/*
 * Applies the playlist manager service's results to the activity. A loaded or expanded playlist is
 * taken from the manager's static holder and given the saved repeat mode and the current shuffle
 * mode. It then goes through Radio91840.applyPlaylist and into the list. The playback service is
 * handed the playlist too when it holds no playlist or the same one. A failed load starts an
 * expansion, and a finished or failed expansion hides the refresh spinner.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91840$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio91840 activity;

    public Radio91840$PlaylistManagerReceiver(Radio91840 context) {
        super();
        activity = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is decided before activity.playlist is replaced, so the service's playlist is
            // compared with the old one. A service holding no playlist counts as a match; with no
            // bound service the flag stays false.
            boolean isPlayingThisPlaylist = false;
            if (activity.audioService != null) {
                Playlist service = activity.audioService.getPlaylist();
                if (service == null || service.isSamePlaylist(activity.playlist)) {
                    isPlayingThisPlaylist = true;
                }
            }
            // Repeat comes from the saved setting, and the shuffle mode comes from
            // getPlaylistMode.
            RepeatMode mode = activity.getCurrentSoundType();
            PlaylistMode shuffleMode = activity.getPlaylistMode();
            Playlist newPlaylist = Radio91840_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlaylistMode(shuffleMode);
                Radio91840.applyPlaylist(activity, activity.playlist);
                activity.updateListAdapter(activity.getListView());
                // Only the loaded branch saves. expandPlaylist asks the manager to save by itself
                // through the SAVE_AFTER_EXPANDING extra.
                activity.savePlaylist();
                // When the flag is true, audioService is known to be non-null, because the flag
                // can only be set inside the null check above.
                if (isPlayingThisPlaylist) {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updatePlaybackState();
                // A paused player gets the same progressUpdater start that a Paused state
                // broadcast would give it.
                if ((activity.audioService != null)
                        && (activity.isPlayingThisPlaylist())
                        && (activity.audioService.getState() == PlayerState.Paused)) {
                    if (activity.progressUpdater != null) {
                        activity.progressUpdater
                                .start();
                    }
                }
            }
        } else if ("com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // A failed load falls back to building the playlist from the resource arrays. That
            // path reports back through PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        } else if ("com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean isPlayingThisPlaylist = false;
            if (activity.audioService != null) {
                Playlist service = activity.audioService.getPlaylist();
                if (service == null || service.isSamePlaylist(activity.playlist)) {
                    isPlayingThisPlaylist = true;
                }
            }
            RepeatMode mode = activity.getCurrentSoundType();
            PlaylistMode shuffleMode = activity.getPlaylistMode();
            Playlist newPlaylist = Radio91840_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlaylistMode(shuffleMode);
                Radio91840.applyPlaylist(activity, activity.playlist);
                activity.updateListAdapter(activity.getListView());
                if (isPlayingThisPlaylist) {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when the manager holds no playlist, so a finished
            // expansion never leaves it running.
            activity.hideRefreshProgress();
        } else if ("com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // Nothing to do once the playlist is saved.
        } else if ("com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent
                    .getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if (status != null) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING acts here, by hiding the spinner that expandPlaylist started.
                PlaylistStatus playlistStatus = PlaylistStatus
                        .valueOf(status);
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
