/*
 * Handles the binding to the playback AudioService for Radio91825. On connect it stores the
 * service, refreshes the play/pause buttons and playback UI, and starts the progress controller
 * for a paused player on this playlist. It then reconciles the activity's playlist with the
 * service's playlist. On disconnect it only clears serviceConnected and leaves the audioService
 * reference in place.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91825PlaybackConnection implements ServiceConnection {
    final Radio91825 radio;

    Radio91825PlaybackConnection(Radio91825 radio) {
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.radio.serviceConnected = true;
        this.radio.updatePlayPauseButtons(this.radio.audioService.isPlaying());
        this.radio.updatePlaybackUi();
        // Starts progressController only when the service exists, this playlist is the one
        // playing, and the state is Paused.
        if (!(this.radio.audioService == null || !this.radio.isPlayingThisPlaylist() || this.radio.audioService.getState() != PlayerState.Paused)) {
            this.radio.progressController.start();
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist svcPlaylist = this.radio.audioService.getPlaylist();
            // A non-empty service playlist with the same tracks replaces the local one. A null or empty
            // one receives the local list instead.
            if (svcPlaylist != null && svcPlaylist.size() != 0) {
                // A service playlist from a different source is left in place, and the local list
                // is not sent to the service.
                if (this.radio.playlist.hasSameSource(svcPlaylist)) {
                    this.radio.playlist = svcPlaylist;
                    this.radio.audioService.refresh();
                    // After refresh(), the activity's playback mode is set as the service's repeat
                    // mode.
                    this.radio.audioService.setRepeatMode(this.radio.getPlaybackMode());
                    this.radio.getPlaybackMode();
                    PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(this.radio.playlist);
                    }
                }
            } else {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
                this.radio.audioService.setRepeatMode(this.radio.getPlaybackMode());
            }
            this.radio.getPlaybackMode();
            // The list adapter is rebuilt from the list view and the playback UI refreshed again
            // only on first start.
            if (this.radio.firstStart) {
                this.radio.updateListAdapter(this.radio.getListView());
                this.radio.updatePlaybackUi();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.radio.serviceConnected = false;
    }
}
