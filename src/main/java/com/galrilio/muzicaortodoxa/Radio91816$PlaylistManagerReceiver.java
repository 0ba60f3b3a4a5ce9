/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is taken
 * from the manager's static holder, given the saved repeat mode and the current playback mode,
 * synced with the audio service and shown in the list. When no saved playlist was loaded, an
 * expansion is requested instead. The end or failure of an expansion removes the refresh progress
 * indicator that expandPlaylist showed. A load also saves the playlist back through savePlaylist;
 * an expansion is saved by the manager itself, since expandPlaylist sets SAVE_AFTER_EXPANDING.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91816$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio91816 activity;

    public Radio91816$PlaylistManagerReceiver(Radio91816 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Handles results broadcast by the playlist manager service.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final Radio91816 activity = this.activity;
        if ("com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // True when the service is bound and either has no playlist yet or holds the same
            // playlist as the activity. It is computed before activity.playlist is replaced, so it
            // compares against the old playlist. Example: a bound service playing a different
            // playlist gives false, and setPlaylist below is skipped.
            boolean serviceUsesThisPlaylist = !(activity.audioService == null
                    || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            {
                // The mode is read before the playlist is swapped, because getPlaybackMode falls
                // back to the activity's current playlist when no mode was saved.
                PlaylistMode mode = activity.getPlaybackMode();
                final Playlist loadedPlaylist = Radio91816_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {

                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode(activity.getRepeatMode());
                    activity.playlist.setPlaylistMode(mode);

                    // Syncing before the adapter update keeps the service's current track selected
                    // in the new playlist when the service's playlist matches it.
                    activity.syncServicePlaylist(activity.playlist);
                    activity.updateListAdapter(activity.getListView());

                    activity.savePlaylist();

                    // A true flag means audioService was non-null when it was computed, so it can
                    // be dereferenced here.
                    if (serviceUsesThisPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }

                    activity.updateProgress();
                    // A paused service that plays this playlist gets its time blink restarted
                    // after the reload.
                    if (activity.audioService != null) {
                        if (activity.isPlayingThisPlaylist()) {
                            if (activity.audioService.getState() == PlayerState.Paused) {
                                activity.startPositionBlink();
                            }
                        }
                    }

                }
            }
        } else if ("com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No usable saved playlist was found, so the playlist is rebuilt from the resource
            // arrays through the manager.
            activity.expandPlaylist();
        } else if ("com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean serviceUsesThisPlaylist = !(activity.audioService == null
                    || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            {
                PlaylistMode mode = activity.getPlaybackMode();
                final Playlist expandedPlaylist = Radio91816_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {

                    activity.playlist = expandedPlaylist;
                    activity.playlist.setRepeatMode(activity.getRepeatMode());
                    activity.playlist.setPlaylistMode(mode);

                    activity.syncServicePlaylist(activity.playlist);
                    activity.updateListAdapter(activity.getListView());
                    if (serviceUsesThisPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }

                }
            }
            // Runs even when no expanded playlist is available, so the indicator does not stay up
            // after an expansion report.
            activity.hideRefreshProgress();
        } else if ("com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
        } else if ("com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String playlistStatus = intent
                    .getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if (playlistStatus != null) {
                // valueOf throws on an unknown status name. Only ERROR_EXPANDING changes the UI,
                // by hiding the progress started by expandPlaylist.
                final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                switch (status) {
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
