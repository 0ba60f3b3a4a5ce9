/*
 * Handles the activity's binding to the player service. On connect it stores the service,
 * refreshes the play buttons and controls, starts progressTimer for a paused player on this
 * playlist, and reconciles playlists: an empty service playlist takes the activity's, while one
 * with the same source replaces the activity's and the adapter's. On disconnect only the bound
 * flag is cleared.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for the player (AudioService).
 */
final class Radio91822ServiceConnection implements ServiceConnection {
    final Radio91822 radio;

    Radio91822ServiceConnection(Radio91822 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder holding an AudioService, or the cast throws.
        radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        radio.bound = true;
        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        radio.updateControls();
        // The paused blink starts only if the activity considers the player active and the service
        // is paused.
        if (radio.audioService != null && radio.isPlayingCurrentPlaylist()
                && radio.audioService.getState() == PlayerState.Paused) {
            radio.progressTimer.start();
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            // Example: a service holding no tracks receives the activity's playlist, is refreshed
            // and takes the activity's repeat mode.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.currentRepeatMode());
            } else if (radio.playlist.hasSameSource(servicePlaylist)) {
                radio.playlist = servicePlaylist;
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.currentRepeatMode());
                radio.currentRepeatMode();
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            radio.currentRepeatMode();
            // On firstLoad the controls and list adapter are rebuilt once more after
            // reconciliation.
            if (radio.firstLoad) {
                radio.updateControls();
                radio.updateListAdapter(radio.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // audioService is kept, so null checks on it still pass after a disconnect.
        radio.bound = false;
    }
}
