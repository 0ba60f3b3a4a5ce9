package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the audio service and syncs playlist and playback state once connected.
 */
final class AudioServiceConnection5 implements ServiceConnection {

    final Radio91832 radio;

    AudioServiceConnection5(Radio91832 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        radio.audioService = (AudioService) binder.getService();
        radio.serviceBound = true;

        // sync current playback state
        Radio91832.syncPlaybackState();
        radio.refreshPlaybackUi();

        // A paused player is restored only when it is playing this activity's playlist.
        if (radio.audioService != null && radio.isPlayingThisPlaylist()) {
            if (radio.audioService.getState() == PlayerState.Paused) {
                Radio91832.restorePausedState(radio);
            }
        }

        // set or update playlist
        if (radio.playlist != null && radio.audioService != null) {
            Playlist boundPlaylist = radio.audioService.getPlaylist();
            // An empty or missing service playlist is replaced with the activity's; a newer one
            // replaces the activity's list instead.
            if (boundPlaylist == null || boundPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setPlaybackOrder(Radio91832.currentPlaybackOrder());
            } else if (radio.playlist.isNewerThan(boundPlaylist)) {
                radio.playlist = boundPlaylist;
                radio.audioService.refresh();
                radio.audioService.setPlaybackOrder(radio.currentPlaybackOrder());
                Radio91832.currentPlaybackOrder();

                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.updatePlaylist(boundPlaylist);
                }
            }

            Radio91832.currentPlaybackOrder();
            // The list is resynced only on the first load after binding.
            if (radio.firstLoad) {
                Radio91832.syncListAfterLoad(radio);
                Radio91832.refreshListView(radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.serviceBound = false;
    }
}
