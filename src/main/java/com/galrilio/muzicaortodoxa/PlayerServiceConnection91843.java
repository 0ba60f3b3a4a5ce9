/*
 * Binds Radio91843 to the playback service and brings the two into agreement. On connect it stores
 * the service and refreshes the play buttons and now-playing display. A paused player starts the
 * progress timer. It then reconciles playlists: an empty service receives the activity's playlist,
 * while a service holding the same source has its playlist adopted by the activity and the list
 * adapter. Disconnect only clears serviceBound and keeps the audioService reference.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection91843 implements ServiceConnection {
    final Radio91843 radio;

    PlayerServiceConnection91843(Radio91843 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        // The buttons follow the live playing state of the service as soon as it is reachable.
        radio.updatePlayButtons(radio.audioService.isPlaying());
        radio.updateNowPlaying();

        if (radio.audioService != null && radio.isPlayingPlaylist()) {
            PlayerState state = radio.audioService.getState();
            // A paused player bound while a playlist is playing gets its paused blink at once.
            if (state == PlayerState.Paused) {
                radio.progressTimer.start();
            }
        }

        // Reconciliation needs both a local playlist and a service; when only one exists, nothing
        // is synced.
        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            // A service with no playlist, or an empty one, is seeded from the activity, refreshed
            // and given the activity's repeat mode.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getRepeatMode());
            } else if (radio.playlist.hasSameSource(servicePlaylist)) {
                radio.playlist = servicePlaylist;
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getRepeatMode());

                radio.getRepeatMode();

                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            radio.getRepeatMode();
            // On first load the list adapter is rebuilt and now-playing redrawn against the
            // reconciled playlist.
            if (radio.firstLoad) {
                radio.updateListAdapter(radio.getListView());
                radio.updateNowPlaying();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }
}
