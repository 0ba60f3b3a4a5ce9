package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Radio91851 to the playback service and brings the activity's playlist and the service's
 * playlist into agreement once the binder arrives.
 */
final class Radio91851PlayerConnection implements ServiceConnection {
    Radio91851PlayerConnection(Radio91851 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceConnected = true;
        // Buttons and now-playing follow the service before any playlist is reconciled.
        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        radio.updateNowPlaying();
        // A service paused on this playlist shows the paused blink again.
        if (radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
            radio.scheduler.start();
        if (radio.playlist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            // A null or empty service playlist counts as none, so the activity pushes its own
            // playlist into the service.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // The service already holds a playlist: adopt it when it is the same one
                if (radio.playlist.hasSameSource(servicePlaylist)) {
                    // This happens only when the sources match; a different non-empty service
                    // playlist is left alone, and the activity keeps its own.
                    radio.playlist = servicePlaylist;
                    radio.audioService.refresh();
                    // The service takes the activity's repeat mode in both branches.
                    radio.audioService.setRepeatMode(radio.getRepeatMode());
                    PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            } else {
                // This is the only place where the activity's playlist replaces the service's.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getRepeatMode());
            }
            // On a fresh start the list is set up again, which may start the first track.
            if (radio.firstLoad) {
                radio.refreshList(radio.getListView());
                radio.updateNowPlaying();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        radio.serviceConnected = false;
    }

    final Radio91851 radio;
}
