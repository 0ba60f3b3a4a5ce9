package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and reconciles the activity's playlist with the one
 * the service holds.
 */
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
        // The service reference and connected flag are set first because the sync, refresh and
        // resume steps below read them.
        Radio91836.syncPlaybackState();
        this.radio.refreshNowPlaying();
        // Only a paused player that is playing this activity's playlist is resumed; a stopped
        // player or another playlist is left alone.
        if (this.radio.audioService != null && this.radio.isPlayingThisPlaylist() && this.radio.audioService.getPlayerState() == PlayerState.Paused) {
            Radio91836.resumePlayback(this.radio);
        }
        if (this.radio.playlist == null) return;
        if (this.radio.audioService == null) {
            return;
        }
        Playlist playlist = this.radio.audioService.getPlaylist();
        // A null or empty service playlist counts as none, so the activity's own playlist is
        // pushed to the service instead.
        if (playlist != null && playlist.size() != 0) {
            // The service already holds a playlist; adopt it if it differs from ours
            if (this.radio.playlist.differsFrom(playlist)) {
                this.radio.playlist = playlist;
                this.radio.audioService.refresh();
                this.radio.audioService.setPlayMode(Radio91836.readPlaylistMode());
                Radio91836.readPlaylistMode();
                PlaylistAdapter adapter = (PlaylistAdapter)this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
        } else {
            this.radio.audioService.setPlaylist(this.radio.playlist);
            this.radio.audioService.refresh();
            this.radio.audioService.setPlayMode(Radio91836.readPlaylistMode());
        }
        Radio91836.readPlaylistMode();
        // The initial sync runs only while the needsInitialSync flag is set, and start always
        // comes before finish.
        if (!this.radio.needsInitialSync) return;
        Radio91836.startInitialSync(this.radio);
        Radio91836.finishInitialSync(this.radio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.radio.serviceConnected = false;
    }
}
