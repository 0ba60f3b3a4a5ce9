/*
 * Handles playlist manager broadcasts for its activity. When a playlist is loaded or expanded, the
 * receiver takes it from the manager's static current playlist. It installs that playlist in the
 * activity with the stored repeat mode and the previous playlist order, pushes it to the audio
 * service and rebuilds the list. When no saved playlist can be loaded, it asks the activity to
 * expand one from resources. Expansion results, including errors, end the refresh progress
 * indicator.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91811$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio91811 radio;

    public Radio91811$PlaylistManagerReceiver(Radio91811 radio1) {
        super();
        radio = radio1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean restart = false;
        String action = intent.getAction();
        if ("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // This must be computed before the activity's playlist is replaced. It compares the
            // service's playlist with the old activity playlist, and is true when the service has
            // none or is playing this station.
            restart = radio.audioService != null && (radio.audioService
                    .getPlaylist() == null || radio.audioService
                    .getPlaylist().isSamePlaylist(radio.playlist));
            // Both are read before the swap. The order comes from the old playlist while one
            // exists, so the loaded playlist keeps the current shuffle setting.
            RepeatMode repeatMode = radio.getPlaybackMode();
            PlaylistMode shuffleMode = radio.getPlaylistOrder();
            Playlist loadedPlaylist = Radio91811_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves the activity's playlist untouched.
            if (loadedPlaylist != null) {
                radio.playlist = loadedPlaylist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(shuffleMode);
                radio.syncServicePlaylist(radio.playlist);
                radio.updateListAdapter(radio.getListView());
                // Only a loaded playlist is saved here. Expansion is started with
                // SAVE_AFTER_EXPANDING, so the manager saves that one itself.
                radio.savePlaylist();
                if (restart) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
                radio.updatePlaybackState();
                // When the service is already paused on this playlist, the blink timer is
                // restarted so the paused time keeps blinking.
                if (radio.audioService != null
                        && radio.isPlaylistActive() && radio.audioService
                        .getState() == PlayerState.Paused
                        && radio.trackTimer != null)
                    radio.trackTimer.start();
            }
        } else if ("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            radio.expandPlaylist();
        else if ("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            restart = radio.audioService != null && (radio.audioService
                    .getPlaylist() == null || radio.audioService
                    .getPlaylist().isSamePlaylist(radio.playlist));
            RepeatMode repeatMode = radio.getPlaybackMode();
            PlaylistMode shuffleMode = radio.getPlaylistOrder();
            Playlist loadedPlaylist = Radio91811_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                radio.playlist = loadedPlaylist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(shuffleMode);
                radio.syncServicePlaylist(radio.playlist);
                radio.updateListAdapter(radio.getListView());
                if (restart) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
            }
            // Progress is hidden even when no playlist came back, so the indicator does not spin
            // forever.
            radio.hideRefreshProgress();
        } else if ("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            ;
        else if ("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            String statusText = intent
                    .getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                PlaylistStatus status = PlaylistStatus
                        .valueOf(statusText);
                switch (status) {
                    // Only a failed expansion ends the refresh progress; other error statuses
                    // change nothing.
                    case ERROR_EXPANDING:
                        radio.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
