/*
 * Applies results from Radio91839_PlaylistManager to the radio screen. On a load or an expansion
 * it takes the playlist the manager holds in a static slot and gives it the saved repeat mode and
 * the current playlist mode. It then hands it to the audio service, rebuilds the list adapter and
 * refreshes the playback controls. A failed load starts an expansion, and an expansion error only
 * stops the refresh spinner. Order matters: the service's playlist is compared with the old
 * activity playlist before that playlist is replaced.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91839$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio91839 activity;

    public Radio91839$PlaylistManagerReceiver(final Radio91839 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before activity.playlist is swapped. It is true when the service has no
            // playlist or holds the one being replaced, which tells the code below to push the new
            // playlist into the service. It stays false while no service is bound.
            boolean serviceUsesPlaylist = false;
            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() == null ||
                        activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    serviceUsesPlaylist = true;
                }
            }

            final RepeatMode repeatMode = activity.getSavedPlaylistMode();
            // getPlaylistMode reads the old playlist here, so the shuffle setting carries over to
            // the new one. With no old playlist it falls back to the service's mode, then to
            // SEQUENTIAL.
            final PlaylistMode playlistMode = activity.getPlaylistMode();
            final Playlist temp = Radio91839_PlaylistManager.getPlaylist();
            // A null playlist from the manager leaves the screen untouched, including the existing
            // adapter.
            if (temp != null) {
                activity.playlist = temp;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());

                // A fresh load is written back through savePlaylist. The expansion branch does not
                // call it; expandPlaylist already sends SAVE_AFTER_EXPANDING with its request.
                activity.savePlaylist();

                if (serviceUsesPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.updatePlaybackUi();
                if (activity.audioService != null) {
                    // If the service is paused on this playlist, the progress timer is restarted,
                    // matching how the Paused state broadcast starts it.
                    if (activity.isCurrentPlaylistPlaying()) {
                        if (activity.audioService.getState() == PlayerState.Paused) {
                            if (activity.progressUpdater != null) {
                                activity.progressUpdater.start();
                            }
                        }
                    }
                }
            }
        } else if ("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No stored playlist could be loaded, so it is rebuilt from the resource arrays by an
            // expansion, whose result comes back here as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else if ("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean serviceUsesPlaylist = false;
            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() == null ||
                        activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    serviceUsesPlaylist = true;
                }
            }

            final RepeatMode repeatMode = activity.getSavedPlaylistMode();
            final PlaylistMode playlistMode = activity.getPlaylistMode();
            final Playlist temp = Radio91839_PlaylistManager.getPlaylist();
            if (temp != null) {
                activity.playlist = temp;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());

                if (serviceUsesPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }

            // The spinner is hidden even when the manager had no playlist to hand over.
            activity.hideRefreshProgress();
        } else if (!"com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusString = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // STATUS must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING hides the refresh spinner, and PLAYLIST_SAVED falls through with
                // no effect.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
