/*
 * Connects a Radio91832 screen to the playback service. On connection it stores the service, marks
 * it bound, syncs the play buttons and playback UI, then reconciles the service's playlist with
 * the screen's. On disconnection it only clears the bound flag.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection5 implements ServiceConnection {

    final Radio91832 radio;

    AudioServiceConnection5(Radio91832 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be the app's ServiceBinder; any other binder type makes the cast throw
        // ClassCastException.
        ServiceBinder binder = (ServiceBinder) service;
        radio.audioService = (AudioService) binder.getService();
        radio.serviceBound = true;

        // sync current playback state
        radio.updatePlayButtons(radio.audioService.isPlaying());
        radio.refreshPlaybackUi();

        // Position updates restart here only for a paused service that is playing this screen's
        // playlist.
        if (radio.audioService != null && radio.isPlayingThisPlaylist()) {
            if (radio.audioService.getState() == PlayerState.Paused) {
                radio.positionUpdater.start();
            }
        }

        // set or update playlist
        if (radio.playlist != null && radio.audioService != null) {
            // If the two playlists differ in source and the service's is non-empty, neither one is
            // changed, but the first-load step below still runs.
            Playlist boundPlaylist = radio.audioService.getPlaylist();
            // An empty or missing service playlist is replaced with the activity's; one built from
            // the same tracks replaces the activity's list instead.
            if (boundPlaylist == null || boundPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getRepeatMode());
            } else if (radio.playlist.hasSameSource(boundPlaylist)) {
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
            // On the first load the list adapter is attached and the UI refreshed again, so the
            // rows reflect the playlist settled above.
            if (radio.firstLoad) {
                radio.applyListAdapter(radio.getListView());
                radio.refreshPlaybackUi();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.serviceBound = false;
    }
}
