package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and reconciles the playlists on connect.
 */
final class PlaybackServiceConnection3 implements ServiceConnection {
    final Radio91838 activity;

    PlaybackServiceConnection3(Radio91838 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is assumed to be a ServiceBinder wrapping an AudioService; any other binder
        // throws ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        Radio91838.syncServiceState();
        activity.updateProgress();
        // Resumes only when this activity's playlist is the one playing and the player is paused.
        if (activity.audioService != null
                && activity.isPlayingPlaylist()
                && activity.audioService.getState() == PlayerState.Paused) {
            Radio91838.resumePlayback(activity);
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist currentPlaylist = activity.audioService.getPlaylist();
            // If the service already holds a playlist with the same content, the activity adopts
            // the service's instance so both share one object.
            if (currentPlaylist != null && currentPlaylist.size() != 0) {
                if (activity.playlist.hasSameContent(currentPlaylist)) {
                    activity.playlist = currentPlaylist;
                    activity.audioService.onPlaylistUpdated();
                    activity.audioService.setPlaylistMode(Radio91838.getSavedPlaylistMode());
                    Radio91838.getSavedPlaylistMode();
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.onPlaylistUpdated();
                activity.audioService.setPlaylistMode(Radio91838.getSavedPlaylistMode());
            }

            Radio91838.getSavedPlaylistMode();
            // First-launch settings and scroll restore run only once the service and playlist are
            // both ready.
            if (activity.firstLaunch) {
                Radio91838.applyFirstLaunchSettings(activity);
                Radio91838.scrollToSavedPosition(activity);
            }
        }
    }

    public final void onServiceDisconnected(ComponentName className) {
        activity.serviceBound = false;
    }
}
