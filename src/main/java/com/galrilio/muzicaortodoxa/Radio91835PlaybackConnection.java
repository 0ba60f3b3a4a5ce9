/*
 * Connection callbacks for the AudioService used by Radio91835. On connect, the service is stored,
 * the play/pause buttons and now-playing display are refreshed, and the progress timer restarts
 * when the player is paused on this screen's playlist. The playlists are then reconciled: an empty
 * service takes the screen's playlist, while a service playlist from the same source replaces the
 * screen's copy and the adapter's copy. On disconnect, only serviceBound is cleared and
 * audioService keeps its last value.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91835PlaybackConnection implements ServiceConnection {
    final Radio91835 radio;

    Radio91835PlaybackConnection(Radio91835 param) {
        super();
        this.radio = param;
    }

    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
        this.radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.radio.serviceBound = true;
        this.radio.updatePlayPauseButtons(this.radio.audioService.isPlaying());
        this.radio.updateNowPlaying();
        // Restarts the paused blink when the player is paused on this screen's playlist.
        if (this.radio.audioService != null && this.radio.isPlaylistPlaying() && this.radio.audioService.getState() == PlayerState.Paused) {
            this.radio.progressTimer.start();
        }

        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist serviceList = this.radio.audioService.getPlaylist();
            // A null or empty service playlist is filled from the screen's; a non-empty playlist
            // from another source is left alone and the service keeps it.
            if (serviceList == null || serviceList.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
                this.radio.audioService.setRepeatMode(this.radio.getRepeatMode());
            } else if (this.radio.playlist.hasSameSource(serviceList)) {
                // adopt the playlist instance held by the service
                this.radio.playlist = serviceList;
                this.radio.audioService.refresh();
                this.radio.audioService.setRepeatMode(this.radio.getRepeatMode());
                this.radio.getRepeatMode();
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }

            this.radio.getRepeatMode();
            // The list and now-playing display are rebuilt again only while firstLoad is set.
            if (this.radio.firstLoad) {
                this.radio.updateList(this.radio.getListView());
                this.radio.updateNowPlaying();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
        this.radio.serviceBound = false;
    }
}
