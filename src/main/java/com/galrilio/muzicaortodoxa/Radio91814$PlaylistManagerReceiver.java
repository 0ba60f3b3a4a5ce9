/*
 * Applies the playlist manager service's results to the activity. When a playlist has been loaded
 * or expanded, the manager's current playlist replaces the activity's own, takes the saved repeat
 * and playlist modes, goes to the audio service and is shown in the list. A load that found
 * nothing starts an expansion instead, whose result comes back here as PLAYLIST_EXPANDED. Of the
 * ERROR statuses, only ERROR_EXPANDING has an effect: it hides the refresh spinner.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91814$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio91814 activity;
    
    public Radio91814$PlaylistManagerReceiver(Radio91814 a) {
        activity = a;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // samePlaylist is worked out against the old playlist, before it is replaced below.
            // Because && binds tighter than ||, it is false when there is no service, or when the
            // service holds a different playlist. It stays true when the service has no playlist
            // yet or already holds this one.
            boolean samePlaylist = true;
            if ((activity.audioService == null)
                    || (activity.audioService.getPlaylist() != null)
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                samePlaylist = false;
            }
            final RepeatMode repeatMode = activity.getDefaultRepeatMode();
            final PlaylistMode playlistMode = activity.getPlaylistMode();

            // A null current playlist leaves the activity's playlist and list untouched.
            final Playlist p = Radio91814_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.updateServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                // Only the loaded branch saves here; the expand request from expandPlaylist
                // carries SAVE_AFTER_EXPANDING instead.
                activity.savePlaylist();

                // samePlaylist being true means audioService is non-null, so these calls cannot
                // meet a null service.
                if (samePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.updateProgress();
                // A paused track on this playlist keeps its time blinking after updateProgress.
                if ((activity.audioService != null) && activity.isPlayingOurPlaylist()
                        && (activity.audioService.getState() == PlayerState.Paused)) {
                    activity.stopProgressTimer();
                }
            }
        } else if ("com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No saved playlist could be used, so the playlist is rebuilt from resources; the
            // answer comes back as PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        } else if ("com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean samePlaylist = true;
            if ((activity.audioService == null)
                    || (activity.audioService.getPlaylist() != null)
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                samePlaylist = false;
            }
            final RepeatMode repeatMode = activity.getDefaultRepeatMode();
            final PlaylistMode playlistMode = activity.getPlaylistMode();

            final Playlist p = Radio91814_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.updateServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                
                if (samePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner shown by expandPlaylist is hidden even when no playlist came back.
            activity.hideRefreshProgress();
        } else if (!"com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.broadcast.ERROR".equals(action)) {
            String result = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if (result != null) {
                // STATUS must name a PlaylistStatus constant or valueOf throws; a missing STATUS
                // is ignored.
                final PlaylistStatus error = PlaylistStatus.valueOf(result);
                switch (error) {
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
