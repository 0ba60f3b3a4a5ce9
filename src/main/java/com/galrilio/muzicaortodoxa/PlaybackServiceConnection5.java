/*
 * Binds the Radio91841 activity to the playback service and brings the two into agreement. On
 * connect it stores the service, then refreshes the play buttons and the now-playing display. Next
 * it either adopts the service's playlist, if that playlist comes from the same source, or hands
 * the activity's playlist to a service that has none. In both of those cases the repeat mode is
 * set from defaultRepeatMode. Disconnect only clears serviceBound and leaves audioService in
 * place.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection5
        implements ServiceConnection {

    final Radio91841 radio;

    PlaybackServiceConnection5(Radio91841 activity) {
        radio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // Requires a ServiceBinder; any other binder type makes this cast throw.
        radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        radio.serviceBound = true;

        Radio91841.accessUpdatePlayButtons(radio, radio.audioService.isPlaying());

        radio.updateNowPlaying();

        // A paused service that holds this activity's playlist gets its paused blink on reconnect.
        if (radio.audioService != null
                && radio.isPlaylistActive() && radio.audioService.getState() == PlayerState.Paused) {
            Radio91841.pauseProgressTimer(radio);
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist svcPl = radio.audioService.getPlaylist();
            // A non-empty service playlist from a different source is left alone, and neither
            // side's playlist is replaced.
            if (svcPl != null && svcPl.size() != 0) {
                if (radio.playlist.hasSameSource(svcPl)) {
                    // Taking the service's instance puts the activity, the adapter and the service
                    // on one shared Playlist object.
                    radio.playlist = svcPl;

                    radio.audioService.refresh();
                    radio.audioService.setRepeatMode(Radio91841.defaultRepeatMode());

                    Radio91841.defaultRepeatMode();

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) radio.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(svcPl);
                    }
                }
            } else {
                // An empty or missing service playlist is filled with the activity's own playlist.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(Radio91841.defaultRepeatMode());
            }

            Radio91841.defaultRepeatMode();

            // On first load the list is refreshed, and now-playing is updated again because the
            // playlist may just have been swapped.
            if (radio.firstLoad) {
                Radio91841.accessRefreshList(radio, radio.getListView());
                radio.updateNowPlaying();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared, so audioService still points at the service after a
        // disconnect.
        radio.serviceBound = false;
    }
}
