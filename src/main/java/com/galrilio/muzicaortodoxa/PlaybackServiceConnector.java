/*
 * Binds the activity to the playback service. It refreshes the play/pause buttons and playback UI,
 * and starts the progress updater when this activity's playlist is the one paused. It then joins
 * playlists: a player playlist from the same source replaces the activity's own and is set on the
 * adapter, and an empty or missing player playlist is filled with the activity's. The saved
 * playlist mode becomes the player's repeat mode.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnector implements ServiceConnection {
    final Radio91839 activity;

    PlaybackServiceConnector(Radio91839 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder holding an AudioService, or the casts throw
        // ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());
        activity.updatePlaybackUi();
        if (activity.audioService != null
                && activity.isCurrentPlaylistPlaying()
                && activity.audioService.getState() == PlayerState.Paused) {
            activity.progressUpdater.start();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist currentPlaylist = activity.audioService.getPlaylist();
            // If the player's playlist is non-empty but from a different source, neither side is
            // changed.
            if (currentPlaylist != null && currentPlaylist.size() != 0) {
                if (activity.playlist.hasSameSource(currentPlaylist)) {
                    // After this the activity, adapter and player all share one playlist instance.
                    activity.playlist = currentPlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setRepeatMode(activity.getSavedPlaylistMode());
                    activity.getSavedPlaylistMode();
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setRepeatMode(activity.getSavedPlaylistMode());
            }

            activity.getSavedPlaylistMode();
            // The list and playback UI are rebuilt here only on the first load.
            if (activity.firstLoad) {
                activity.updateListAdapter(activity.getListView());
                activity.updatePlaybackUi();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; audioService still points to the old service.
        activity.serviceBound = false;
    }
}
