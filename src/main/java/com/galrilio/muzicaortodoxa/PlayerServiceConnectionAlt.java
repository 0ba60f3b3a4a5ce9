package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Variant audio service connection; syncs state on bind.
final class PlayerServiceConnectionAlt implements ServiceConnection {
    final Radio91815 radio;

    PlayerServiceConnectionAlt(Radio91815 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        // Refresh first so the resume check reads current player state.
        Radio91815.refreshState();
        radio.updateNowPlaying();
        // Resumes only when the service is paused on this activity's playlist.
        if (radio.audioService != null && radio.isPlayingThisPlaylist() &&
                radio.audioService.getState() == PlayerState.Paused) {
            Radio91815.resumePlayback(radio);
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist boundPlaylist = radio.audioService.getPlaylist();
            // An empty or missing service playlist is filled from the activity; otherwise the
            // service playlist wins.
            if (boundPlaylist == null || boundPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(Radio91815.getShuffleMode());
            } else if (radio.playlist.differsFrom(boundPlaylist)) {
                // The activity adopts the service playlist so both hold the same list.
                radio.playlist = boundPlaylist;
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(Radio91815.getShuffleMode());
                Radio91815.getShuffleMode();
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(boundPlaylist);
                }
            }
            Radio91815.getShuffleMode();
            // The playlist and repeat controls are synced only on the first load.
            if (radio.firstLoad) {
                Radio91815.syncPlaylistUi(radio);
                Radio91815.syncRepeatUi(radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the bound flag is cleared; audioService keeps its last reference.
        radio.serviceBound = false;
    }
}
