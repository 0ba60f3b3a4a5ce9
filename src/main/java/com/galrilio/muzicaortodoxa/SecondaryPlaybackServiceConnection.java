/*
 * Connects the Radio91842 activity to the playback service and reconciles the two. On connect it
 * records the service, then updates the play buttons and the playback state, and starts the
 * progress ticker if the service is paused on this activity's playlist. After that it either
 * adopts a same-source service playlist or gives an empty service the activity's playlist, and
 * then applies getPlaybackMode as the repeat mode. Disconnect clears only serviceBound.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryPlaybackServiceConnection
        implements ServiceConnection {

    final Radio91842 radio;

    SecondaryPlaybackServiceConnection(Radio91842 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // A binder of any type other than ServiceBinder makes this cast throw.
        radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        radio.serviceBound = true;

        radio.updatePlayButtons(radio.audioService.isPlaying());

        radio.updatePlaybackState();

        // The ticker starts only for a paused service whose playlist is the one this activity is
        // showing.
        if (radio.audioService != null
                && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
            radio.progressTicker.start();
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist svcPl = radio.audioService.getPlaylist();
            // A non-empty service playlist from another source is left untouched on both sides.
            if (svcPl != null && svcPl.size() != 0) {
                if (radio.playlist.hasSameSource(svcPl)) {
                    // Sharing the service's instance keeps the activity, the adapter and the
                    // service on one Playlist object.
                    radio.playlist = svcPl;

                    radio.audioService.refresh();
                    radio.audioService.setRepeatMode(radio.getPlaybackMode());

                    radio.getPlaybackMode();

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) radio.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(svcPl);
                    }
                }
            } else {
                // If the service has no playlist, or an empty one, it receives the activity's
                // playlist.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getPlaybackMode());
            }

            radio.getPlaybackMode();

            // On first load the list adapter is rebuilt and the state refreshed after any playlist
            // swap above.
            if (radio.firstLoad) {
                radio.updateListAdapter(radio.getListView());
                radio.updatePlaybackState();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }
}
