/*
 * Binds the playback service for Radio91836 and syncs the screen with it. On connect it stores the
 * service, redraws the play/pause buttons and now-playing display, and starts listeningNotifier if
 * this playlist is paused in the service. It then reconciles playlists: a non-empty service
 * playlist from the same source replaces the activity's, an empty or absent one is replaced by the
 * activity's, and a playlist from another source is left alone. Disconnect only clears
 * serviceConnected.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91836PlaybackConnection
implements ServiceConnection {
    final Radio91836 radio;

    Radio91836PlaybackConnection(Radio91836 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.radio.audioService = (AudioService)((ServiceBinder)iBinder).getService();
        this.radio.serviceConnected = true;
        this.radio.updatePlayPauseButtons(this.radio.audioService.isPlaying());
        this.radio.refreshNowPlaying();
        if (this.radio.audioService != null && this.radio.isPlayingThisPlaylist() && this.radio.audioService.getState() == PlayerState.Paused) {
            this.radio.listeningNotifier.start();
        }
        // Without a local playlist there is nothing to hand over or adopt, so the rest is skipped.
        if (this.radio.playlist == null) return;
        if (this.radio.audioService == null) {
            return;
        }
        Playlist playlist = this.radio.audioService.getPlaylist();
        if (playlist != null && playlist.size() != 0) {
            // The service already holds a playlist; adopt it when it is the same one
            if (this.radio.playlist.hasSameSource(playlist)) {
                // From here the activity and the service share one Playlist object, and the
                // adapter is pointed at it so the list shows the service's state.
                this.radio.playlist = playlist;
                this.radio.audioService.refresh();
                this.radio.audioService.setRepeatMode(this.radio.readRepeatMode());
                this.radio.readRepeatMode();
                PlaylistAdapter adapter = (PlaylistAdapter)this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
        } else {
            // Only this branch hands the activity's playlist to the service; a non-empty playlist
            // from another source keeps playing untouched.
            this.radio.audioService.setPlaylist(this.radio.playlist);
            this.radio.audioService.refresh();
            this.radio.audioService.setRepeatMode(this.radio.readRepeatMode());
        }
        this.radio.readRepeatMode();
        // The list view and now-playing display are redrawn a second time only when
        // needsInitialSync is set.
        if (!this.radio.needsInitialSync) return;
        this.radio.updatePlaylistView(this.radio.getListView());
        this.radio.refreshNowPlaying();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.radio.serviceConnected = false;
    }
}
