/*
 * Handles the playlist manager's broadcasts for the activity. A load or expand result is taken
 * from the manager's shared current playlist and given the repeat and playlist modes in use. It is
 * then synced with the audio service, shown in the list and, if the service was on the old list,
 * handed to it; a loaded list is also saved. A failed load triggers an expand, and the refresh
 * progress is hidden when an expand finishes or fails.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91849$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio91849 radio;

    public Radio91849$PlaylistManagerReceiver(Radio91849 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Loaded means the manager read the saved file. wasUsingPlaylist is taken before
        // radio.playlist is replaced, and a service with no playlist yet counts as using it.
        if ("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // Remember whether the audioService was using the old list.
            boolean wasUsingPlaylist = radio.audioService != null
                    && (radio.audioService.getPlaylist() == null || radio.audioService
                    .getPlaylist()
                    .isSamePlaylist(radio.playlist));

            // The saved repeat mode is applied on load, and the playlist mode is carried over.
            RepeatMode oldRepeatMode = radio.getPlaybackMode();

            PlaylistMode oldPlaylistMode = radio.getPlaylistMode();

            // The manager returns its result through its static current playlist rather than the
            // intent; null leaves everything as it was.
            Playlist playlist = Radio91849_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                radio.playlist = playlist;
                // Modes are applied after the swap so the new list keeps the user's choices; the
                // repeat mode is re-read from preferences.
                radio.playlist.setRepeatMode(oldRepeatMode);
                radio.playlist.setPlaylistMode(oldPlaylistMode);

                // Synchronize the audioService with the new playlist in case
                // it was already started with the old playlist.
                radio.syncServicePlaylist(radio.playlist);

                radio.updateListView(radio
                        .getListView());

                // Saving right after a load hands this playlist to the manager again and writes it
                // to the saved file.
                radio.savePlaylist();

                // wasUsingPlaylist can only be true if audioService was set when it was computed,
                // so these calls reach a service.
                if (wasUsingPlaylist) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
                radio.updateNowPlaying();

                // If the service is paused on this list, the timer restarts, as a Paused state
                // broadcast would have done.
                if (radio.audioService != null && radio.isPlayingThisPlaylist()
                        && radio.audioService.getState() == PlayerState.Paused) {
                    if (radio.timeUpdater != null) {
                        radio.timeUpdater.start();
                    }
                }
            }
        } else if ("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // With no usable saved file, the activity falls back to expanding from the resources;
            // that result arrives later as PLAYLIST_EXPANDED.
            radio.expandPlaylist();
        } else if ("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Remember whether the audioService was using the old list.
            boolean wasUsingPlaylist = radio.audioService != null
                    && (radio.audioService.getPlaylist() == null || radio.audioService
                    .getPlaylist()
                    .isSamePlaylist(radio.playlist));

            // Same steps as the loaded case, except that nothing is saved here; the expand request
            // itself asks the manager to save afterwards.
            RepeatMode oldRepeatMode = radio.getPlaybackMode();

            PlaylistMode oldPlaylistMode = radio.getPlaylistMode();

            Playlist playlist = Radio91849_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                radio.playlist = playlist;
                radio.playlist.setRepeatMode(oldRepeatMode);
                radio.playlist.setPlaylistMode(oldPlaylistMode);

                // Synchronize the audioService with the new playlist in case
                // it was already started with the old playlist.
                radio.syncServicePlaylist(radio.playlist);

                radio.updateListView(radio
                        .getListView());

                if (wasUsingPlaylist) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
            }
            // Progress is hidden whether or not a playlist came back.
            radio.hideRefreshProgress();
        } else if ("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            String playlistStatus = intent
                    .getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if (playlistStatus != null) {
                PlaylistStatus statusEnum;

                // valueOf needs the STATUS extra to name a PlaylistStatus constant. Only
                // ERROR_EXPANDING has an effect, which is to end the refresh progress.
                statusEnum = PlaylistStatus
                        .valueOf(playlistStatus);
                switch (statusEnum) {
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
