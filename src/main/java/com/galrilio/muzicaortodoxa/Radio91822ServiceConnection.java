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
        // Stores the player and refreshes the track view and controls before syncing playlists.
        radio.playerService = (AudioService) ((ServiceBinder) binder).getService();
        radio.playerBound = true;
        radio.refreshTrackView();
        radio.updateControls();
        // Resumes only if the activity considers the player active and the service is paused.
        if (radio.playerService != null && radio.isPlayerActive()
                && radio.playerService.getState() == PlayerState.Paused) {
            radio.autoResume();
        }
        if (radio.playlist != null && radio.playerService != null) {
            Playlist servicePlaylist = radio.playerService.getPlaylist();
            // An empty or missing service playlist is filled from the activity's playlist.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                radio.playerService.setPlaylist(radio.playlist);
                radio.playerService.refresh();
                radio.playerService.setRepeatMode(radio.currentRepeatMode());
            } else if (radio.playlist.isDifferent(servicePlaylist)) {
                radio.playlist = servicePlaylist;
                radio.playerService.refresh();
                radio.playerService.setRepeatMode(radio.currentRepeatMode());
                radio.currentRepeatMode();
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            radio.currentRepeatMode();
            // Pending details and scroll are restored only after the playlist is settled.
            if (radio.hasPendingRestore) {
                radio.applyPendingDetails();
                radio.applyPendingScroll();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; playerService keeps its last reference.
        radio.playerBound = false;
    }
}
