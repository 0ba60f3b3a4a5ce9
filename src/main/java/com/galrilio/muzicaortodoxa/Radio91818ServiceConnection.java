package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service and reconciles the activity's playlist with the one the service
 * holds.
 */
final class Radio91818ServiceConnection implements ServiceConnection {
    final Radio91818 activity;

    Radio91818ServiceConnection(Radio91818 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.audioService = (AudioService)((ServiceBinder) binder).getService();
        this.activity.serviceBound = true;
        Radio91818.prepareProgress();
        this.activity.updatePlaybackUi();

        // Resumes only when the service is paused on this activity's own playlist.
        if (this.activity.audioService != null && this.activity.isPlayingThisPlaylist() && this.
                activity.audioService.getState() == PlayerState.Paused) {
            Radio91818.resumeFromPause(this.activity);
        }

        if (this.activity.playlist != null && this.activity.audioService != null) {

            Playlist newPlaylist = this.activity.audioService.getPlaylist();
            // A non-empty service playlist wins: the activity adopts it when it differs and points
            // the adapter at it. A null or empty one is replaced by the activity's playlist.
            if (newPlaylist != null && newPlaylist.size() != 0) {
                if (this.activity.playlist.isDifferentFrom(newPlaylist)) {
                    this.activity.playlist = newPlaylist;
                    this.activity.audioService.applyPlaylistChanges();
                    this.activity.audioService.setRepeatMode(Radio91818.getCurrentRepeatMode());
                    Radio91818.getCurrentRepeatMode();

                    PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
            }
            else {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.applyPlaylistChanges();
                this.activity.audioService.setRepeatMode(Radio91818.getCurrentRepeatMode());
            }

            Radio91818.getCurrentRepeatMode();
            // List position and pending settings are restored only on the first launch, after the
            // playlist above is settled.
            if (this.activity.firstLaunch) {
                Radio91818.restoreListPosition(this.activity);
                Radio91818.applyPendingSettings(this.activity);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; the audioService reference stays set.
        this.activity.serviceBound = false;
    }
}
