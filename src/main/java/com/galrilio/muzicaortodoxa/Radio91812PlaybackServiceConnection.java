/*
 * Binds the activity to the playback service and reconciles their playlists. On connect it stores
 * the service, refreshes the play/pause buttons and now-playing display, and may start the paused
 * blink. It then either adopts the service's playlist or hands the activity's own playlist to the
 * service. Disconnect only clears serviceConnected.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91812PlaybackServiceConnection implements ServiceConnection {
    Radio91812PlaybackServiceConnection(Radio91812 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder must wrap an AudioService; otherwise these casts throw ClassCastException.
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceConnected = true;
        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        radio.updateNowPlaying();
        // The paused blink starts only when the service is paused and the activity reports it is
        // playing a playlist; other states are left alone.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
            radio.progressTimer.start();
        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            // A missing or empty service playlist means the service holds nothing, so the
            // activity's playlist is pushed in. A non-empty playlist from a different source is
            // left in the service, and the activity keeps its own.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // The service already holds a playlist: adopt it when it is the same one
                if (radio.playlist.hasSameSource(servicePlaylist)) {
                    // Adopting the service's instance makes the activity and the service share one
                    // playlist object, and the adapter is repointed so the list shows that same
                    // object.
                    radio.playlist = servicePlaylist;
                    radio.audioService.refresh();
                    radio.audioService.setRepeatMode(Radio91812.getRepeatMode());
                    Radio91812.getRepeatMode();
                    PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            } else {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(Radio91812.getRepeatMode());
            }
            Radio91812.getRepeatMode();
            // initialSyncPending makes the list adapter rebuild and the now-playing display
            // refresh after the playlists are reconciled.
            if (radio.initialSyncPending) {
                radio.updateListAdapter(radio.getListView());
                radio.updateNowPlaying();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // audioService is left set here, so code that tests it for null still sees the old
        // service.
        radio.serviceConnected = false;
    }

    final Radio91812 radio;
}
