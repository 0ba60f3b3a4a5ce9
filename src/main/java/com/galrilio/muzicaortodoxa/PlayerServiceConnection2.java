package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Bridges Activity lifecycle to the audio service connection.
// Responsible for initial binder wiring and state sync on bind
final class PlayerServiceConnection2 implements ServiceConnection {
    final Radio91814 radio;

    PlayerServiceConnection2(Radio91814 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        radio.audioService = (AudioService) binder.getService();
        radio.serviceBound = true;
        // Sync local UI state with the player as soon as the service binds.
        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        radio.updateProgress();
        // The paused blink starts only when the service is paused on this activity's playlist.
        if (radio.audioService != null && radio.isPlayingOurPlaylist() &&
            radio.audioService.getState() == PlayerState.Paused) {
            radio.progressTimer.start();
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            // Normalize the playlist state between Activity and service.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getDefaultRepeatMode());
            } else if (radio.playlist.hasSameSource(servicePlaylist)) {
                // The activity adopts the service playlist so both hold the same list.
                radio.playlist = servicePlaylist;
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getDefaultRepeatMode());
                radio.getDefaultRepeatMode();
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    // The adapter is pointed at the same list so the screen shows what the service
                    // plays.
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            radio.getDefaultRepeatMode();
            // The playlist and repeat controls are synced only on the first load.
            if (radio.firstLoad) {
                radio.refreshList(radio.getListView());
                radio.updateProgress();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the bound flag is cleared; audioService keeps its last reference.
        radio.serviceBound = false;
    }
}
