/*
 * Bind callback for the player service on Radio91815: it takes the service from the binder,
 * refreshes the play/pause buttons and now-playing display, and starts the position ticker when
 * the service is paused on this activity's playlist. It then reconciles playlists: an empty
 * service takes the activity's list, while a service list from the same source replaces the
 * activity's list and adapter data. Disconnect only clears serviceBound.
 */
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
        // Refresh first so the paused check reads current player state.
        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        radio.updateNowPlaying();
        // The paused blink starts only when the service is paused on this activity's playlist.
        if (radio.audioService != null && radio.isPlayingThisPlaylist() &&
                radio.audioService.getState() == PlayerState.Paused) {
            radio.positionTicker.start();
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist boundPlaylist = radio.audioService.getPlaylist();
            // Null and empty both count as nothing loaded, so the activity's list is pushed along
            // with its repeat mode.
            if (boundPlaylist == null || boundPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getRepeatMode());
            } else if (radio.playlist.hasSameSource(boundPlaylist)) {
                // Both sides now hold the same Playlist object, so a change made through either is
                // seen by the other.
                radio.playlist = boundPlaylist;
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getRepeatMode());
                radio.getRepeatMode();
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(boundPlaylist);
                }
            }
            radio.getRepeatMode();
            // On first load the list view is rebuilt and the display refreshed again, now with the
            // reconciled playlist.
            if (radio.firstLoad) {
                radio.updateListAdapter(radio.getListView());
                radio.updateNowPlaying();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.serviceBound = false;
    }
}
