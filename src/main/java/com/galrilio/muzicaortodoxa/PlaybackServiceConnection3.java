/*
 * Binds the activity to the playback service. It updates the play/pause buttons and progress, and
 * starts the paused blink when this activity's playlist is the one paused. It then joins the
 * activity's playlist with the player's: it adopts the player's playlist when both come from the
 * same source, or hands its own playlist to a player that has none. readRepeatMode() supplies the
 * mode given to the player.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection3 implements ServiceConnection {
    final Radio91838 activity;

    PlaybackServiceConnection3(Radio91838 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder holding an AudioService, or the casts throw
        // ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());
        activity.updateProgress();
        // The paused blink starts only when this activity's playlist is the one playing and the player
        // is paused.
        if (activity.audioService != null
                && activity.isPlayingPlaylist()
                && activity.audioService.getState() == PlayerState.Paused) {
            activity.hideControlsTimer.start();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist currentPlaylist = activity.audioService.getPlaylist();
            // A player with no playlist, or an empty one, gets this activity's playlist. A
            // non-empty one from another source is left alone.
            if (currentPlaylist != null && currentPlaylist.size() != 0) {
                if (activity.playlist.hasSameSource(currentPlaylist)) {
                    // The activity and the adapter then share the player's playlist instance, so
                    // both see the same list.
                    activity.playlist = currentPlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setRepeatMode(activity.readRepeatMode());
                    activity.readRepeatMode();
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setRepeatMode(activity.readRepeatMode());
            }

            activity.readRepeatMode();
            // The list and progress are rebuilt here only when firstLaunch is set.
            if (activity.firstLaunch) {
                activity.updateListAdapter(activity.getListView());
                activity.updateProgress();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag changes; audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
