package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the player service reference and syncs its playlist with this screen's once bound.
 */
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
        Radio91835.access$3700();
        this.radio.updateNowPlaying();
        // Restores the paused notification when the player is paused on this screen's playlist.
        if (this.radio.audioService != null && this.radio.isPlayingPlaylist() && this.radio.audioService.getState() == PlayerState.Paused) {
            this.radio.showPausedNotification();
        }

        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist serviceList = this.radio.audioService.getPlaylist();
            // An empty player takes this playlist and the current index.
            if (serviceList == null || serviceList.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
                this.radio.audioService.setCurrentIndex(Radio91835.access$4400());
            } else if (this.radio.playlist.hasSameContent(serviceList)) {
                // adopt the playlist instance held by the service
                this.radio.playlist = serviceList;
                this.radio.audioService.refresh();
                this.radio.audioService.setCurrentIndex(Radio91835.access$4400());
                Radio91835.access$4400();
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }

            Radio91835.access$4400();
            // Follow-up sync runs only when an initial sync was requested.
            if (this.radio.needsInitialSync) {
                Radio91835.access$6900(this.radio);
                Radio91835.access$7000(this.radio);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
        // Only the flag is cleared; the service reference is kept.
        this.radio.serviceBound = false;
    }
}
