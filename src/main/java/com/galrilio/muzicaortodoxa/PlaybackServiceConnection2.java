/*
 * Stores the bound audio service on the activity and brings the screen and the service into line.
 * On connect it updates the play and pause buttons and playback state, restarts progress updates
 * for paused playlist playback, and then either hands the activity's playlist to a service that
 * has none or takes over the service's playlist when both come from the same source. On disconnect
 * it only clears serviceBound, so audioService keeps its last value.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// ===== AUXILIARY CLASSES =====
// Playback (audio) service connection
final class PlaybackServiceConnection2 implements ServiceConnection {
    final Radio91828 radio;

    PlaybackServiceConnection2(Radio91828 r) {
        radio = r;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        // The buttons follow the service's current playing state right away, before any playlist
        // work.
        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        radio.updatePlaybackState();

        // Restore the paused state when reconnecting to paused playback
        if (radio.audioService != null
                && radio.isPlayingPlaylist()
                && radio.audioService.getState() == PlayerState.Paused) {
            // The progress updater is started for a paused playlist too, so the saved position
            // shows again after reconnecting.
            radio.progressUpdater.start();
        }

        // Check if service already has a playlist
        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            // An empty or missing service playlist is filled from the activity, then refreshed and
            // given the repeat mode from currentPlaybackMode.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(
                        radio.currentPlaybackMode());
            } else {
                // When both playlists share a source the service's copy wins, and the list adapter
                // is pointed at it so rows show the service's state.
                if (radio.playlist.hasSameSource(servicePlaylist)) {
                    radio.playlist = servicePlaylist;
                    radio.audioService.refresh();
                    radio.audioService.setRepeatMode(
                            radio.currentPlaybackMode());
                    radio.currentPlaybackMode();
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            radio.currentPlaybackMode();
            // A pending scroll rebuilds the list adapter and refreshes playback state once the
            // playlist is settled.
            if (radio.pendingScroll) {
                radio.updateListAdapter(radio.getListView());
                radio.updatePlaybackState();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService is not reset here.
        radio.serviceBound = false;
    }
}
