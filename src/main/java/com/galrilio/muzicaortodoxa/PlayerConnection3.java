package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Radio91824 to the playback service and brings the activity's playlist and the service's
 * playlist into agreement once the binder arrives.
 */
final class PlayerConnection3 implements ServiceConnection {
    final Radio91824 radio;

    PlayerConnection3(Radio91824 radio) {
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // audioService is set before serviceConnected, so code that sees the flag finds the
        // service in place.
        this.radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.radio.serviceConnected = true;
        // Buttons and progress follow the service's player before the playlists are reconciled.
        this.radio.updatePlayPauseButtons(this.radio.audioService.isPlaying());
        this.radio.updateProgress();
        // A paused session of this playlist blinks its time again.
        if (this.radio.isPlayingThisPlaylist() && this.radio.audioService.getState() == PlayerState.Paused) {
            this.radio.progressController.start();
        }
        if (this.radio.playlist != null) {
            Playlist svcPlaylist = this.radio.audioService.getPlaylist();
            // The service's playlist is adopted when it holds the same tracks; a null or empty one
            // receives the activity's playlist.
            if (svcPlaylist != null && svcPlaylist.size() != 0) {
                // A playlist with the same ID but other tracks is left alone: each side keeps its
                // own playlist.
                if (this.radio.playlist.hasSameSource(svcPlaylist)) {
                    // Both now share one object, so the current track and player state come from
                    // the service.
                    this.radio.playlist = svcPlaylist;
                    this.radio.audioService.refresh();
                    // The activity's playback mode is pushed to the service on every connect.
                    this.radio.audioService.setRepeatMode(this.radio.getPlaybackMode());
                    PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
            } else {
                // A service with no playlist or an empty one is handed the activity's playlist.
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
                this.radio.audioService.setRepeatMode(this.radio.getPlaybackMode());
            }
            // List position and playback state are restored on the first start.
            if (this.radio.initialLoad) {
                this.radio.updateListView(this.radio.getListView());
                // Run again because the first updateProgress ran before the playlist was chosen.
                this.radio.updateProgress();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService still refers to the old service.
        this.radio.serviceConnected = false;
    }
}
