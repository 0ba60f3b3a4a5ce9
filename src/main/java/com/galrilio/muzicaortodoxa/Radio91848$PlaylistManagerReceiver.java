/*
 * Handles the playlist manager service's broadcasts for Radio91848. A loaded or expanded playlist
 * is taken from the manager's static cache and given the repeat and playlist modes read just
 * before the swap. It is then attached to the player service and shown in the list. A failed load
 * falls back to expanding the playlist, and expansion results or expansion errors hide the refresh
 * spinner. The playlist is handed to the service only when the service is bound and holds no
 * playlist or the same one.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91848$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio91848 radio;

    public Radio91848$PlaylistManagerReceiver(Radio91848 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean playNow = true;
        String action = intent.getAction();
        if ( "com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
            // && binds tighter than ||, so playNow is cleared when there is no service or when the
            // service holds a playlist other than the screen's previous one. Because playNow
            // implies a service, the calls below cannot meet a null audioService.
            if ( radio.audioService == null || radio.audioService.getPlaylist() != null && ! radio.audioService.getPlaylist().isSamePlaylist(radio.playlist) ) {
                playNow = false;
            }
            // The modes are read before the swap, because getPlaylistMode falls back to the
            // screen's playlist when no mode is saved.
            RepeatMode repeatMode = radio.getRepeatMode();
            PlaylistMode playlistMode = radio.getPlaylistMode();
            Playlist p = Radio91848_PlaylistManager.getCachedPlaylist();
            // A null cached playlist skips the whole update and leaves the old list on screen.
            if ( p != null ) {
                // the loaded playlist does not carry these settings
                radio.playlist = p;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);
                radio.attachPlaylist(radio.playlist);
                radio.setupList(radio.getListView());
                // After a load the list is saved again through the manager, which also puts it
                // back into the static cache.
                radio.savePlaylist();
                if ( playNow ) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
                radio.updateNowPlaying();
                // A paused track gets its progress timer back, because updateNowPlaying does not
                // start it.
                if ( radio.audioService != null && radio.isPlaybackActive() && radio.audioService.getState() == PlayerState.Paused ) {
                    radio.startProgressTimer();
                }
            }
        }
        else if ( "com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
            // expandPlaylist starts the manager's EXPAND action and shows the refresh spinner.
            radio.expandPlaylist();
        }
        else if ( "com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
            if ( radio.audioService == null || radio.audioService.getPlaylist() != null && ! radio.audioService.getPlaylist().isSamePlaylist(radio.playlist) ) {
                playNow = false;
            }
            RepeatMode repeatMode = radio.getRepeatMode();
            PlaylistMode playlistMode = radio.getPlaylistMode();
            Playlist p = Radio91848_PlaylistManager.getCachedPlaylist();
            if ( p != null ) {
                // the expanded playlist does not carry these settings
                radio.playlist = p;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);
                // Unlike the loaded branch, this branch does not save the list, because
                // expandPlaylist already asked the manager to save after expanding.
                radio.attachPlaylist(radio.playlist);
                radio.setupList(radio.getListView());
                if ( playNow ) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
            }
            // The spinner is hidden even when no cached playlist was found.
            radio.hideRefreshProgress();
        }
        else if ( ! "com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.ERROR".equals(action) ) {
            String message = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if ( message != null ) {
                // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING has an effect: it hides the spinner that expandPlaylist showed.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(message);
                switch (playlistStatus) {
                    case ERROR_EXPANDING: {
                        radio.hideRefreshProgress();
                        break;
                    }
                }
            }
        }
    }
}
