/*
 * Wires Radio91818 to the audio service. On connect it stores the service, refreshes the
 * play/pause buttons and playback UI, starts the blink timer for a paused player on this playlist,
 * then reconciles the activity's and the service's playlists and sends the repeat mode. On a first
 * launch the list and playback UI are redrawn. Disconnect clears only serviceBound.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91818ServiceConnection implements ServiceConnection {
    final Radio91818 activity;

    Radio91818ServiceConnection(Radio91818 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // Needs a ServiceBinder wrapping an AudioService; any other binder makes the casts throw.
        this.activity.audioService = (AudioService)((ServiceBinder) binder).getService();
        this.activity.serviceBound = true;
        // Uses the freshly stored service, so the buttons match its play state at bind time.
        this.activity.updatePlayPauseButtons(this.activity.audioService.isPlaying());
        this.activity.updatePlaybackUi();

        // The paused blink starts only when the service is paused on this activity's own playlist.
        if (this.activity.audioService != null && this.activity.isPlayingThisPlaylist() && this.
                activity.audioService.getState() == PlayerState.Paused) {
            this.activity.progressTimer.start();
        }

        if (this.activity.playlist != null && this.activity.audioService != null) {

            Playlist newPlaylist = this.activity.audioService.getPlaylist();
            // A non-empty service playlist with the same tracks replaces the activity's and the
            // adapter's. A null or empty one is replaced by the activity's playlist.
            if (newPlaylist != null && newPlaylist.size() != 0) {
                // If the sources differ, neither playlist is changed and nothing is sent to the
                // service.
                if (this.activity.playlist.hasSameSource(newPlaylist)) {
                    this.activity.playlist = newPlaylist;
                    this.activity.audioService.refresh();
                    this.activity.audioService.setRepeatMode(this.activity.getCurrentRepeatMode());
                    // getCurrentRepeatMode is called again after the repeat mode is sent, and once
                    // more below, whichever branch ran.
                    this.activity.getCurrentRepeatMode();

                    PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
            }
            else {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.setRepeatMode(this.activity.getCurrentRepeatMode());
            }

            this.activity.getCurrentRepeatMode();
            // firstLaunch is only read here; this class never resets it.
            if (this.activity.firstLaunch) {
                this.activity.refreshList(this.activity.getListView());
                this.activity.updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The service reference is kept; only the bound flag is cleared.
        this.activity.serviceBound = false;
    }
}
