/*
 * Completes the playlist flow that Radio91841 starts with requestPlaylistLoad and expandPlaylist.
 * A loaded or expanded playlist, taken from Radio91841_PlaylistManager, replaces the activity's
 * playlist, gets the saved repeat and playback modes, is handed to the audio service and is shown
 * in the list. A failed load falls back to expanding the track resources. An expansion result or
 * an expansion error hides the refresh progress indicator, and PLAYLIST_SAVED is registered but
 * changes nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notifications from the PlaylistManager component of this app.
 *
 */
public class Radio91841$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio91841 radio;
    
    public Radio91841$PlaylistManagerReceiver(final Radio91841 radio)
    {
        super();
        this.radio = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        // A saved playlist has been loaded into memory.
        if ("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // tryResume, the repeat mode and the playback mode are all read before radio.playlist
            // is replaced. tryResume therefore compares the service's playlist with the old local
            // one, and getPlaybackMode falls back to the old playlist's mode when no mode is
            // saved.
            final boolean tryResume = radio.audioService != null &&
                    (radio.audioService.getPlaylist() == null || 
                    radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
            final RepeatMode repeatMode = radio.savedRepeatMode();
            final PlaylistMode playbackMode = radio.getPlaybackMode();
            // Load the new list of tracks
            final Playlist playlist = Radio91841_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                radio.playlist = playlist;
                // A loaded playlist gets the saved repeat mode and the current playback mode.
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playbackMode);
                // If the service already holds a different playlist, applyPlaylistToService
                // returns without handing this one over. If it holds this playlist, the service's
                // current track stays selected in the new copy.
                Radio91841.applyPlaylistToService(radio, radio.playlist);
                Radio91841.accessRefreshList(radio, radio.getListView());
                // The loaded playlist is saved again, under the same file name the load used.
                radio.persistPlaylist();
                if (tryResume) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
                Radio91841.isSeekingEnabled();
                Radio91841.isTimeVisible();
                radio.updateNowPlaying();
                // After a reload while paused, the progress timer is started again, as the Paused
                // state broadcast does.
                if (radio.audioService != null && radio.isPlaylistActive()
                        && radio.audioService.getState() == PlayerState.Paused) {
                    Radio91841.pauseProgressTimer(radio);
                }
                Radio91841.isCacheInfoStale();
            }
        }
        
        else if ("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, expand the list freshly now
            radio.expandPlaylist();
        }
        
        else if ("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            final boolean tryResume = radio.audioService != null &&
                    (radio.audioService.getPlaylist() == null || 
                    radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
            final RepeatMode repeatMode = radio.savedRepeatMode();
            final PlaylistMode playbackMode = radio.getPlaybackMode();
            // Load the new list of tracks
            final Playlist playlist = Radio91841_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                radio.playlist = playlist;
                // Unlike the loaded case, the expanded playlist is not saved here, because
                // expandPlaylist already asks the manager to save after expanding.
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playbackMode);
                Radio91841.applyPlaylistToService(radio, radio.playlist);
                Radio91841.accessRefreshList(radio, radio.getListView());                        
                if (tryResume) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
                Radio91841.isCacheInfoStale();
            }
            // The indicator is hidden even when no playlist came back, so the progress started by
            // expandPlaylist does not stay on screen.
            radio.hideRefreshProgress();
        }
        
        else if (!"com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusStr = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                // An unknown STATUS name throws IllegalArgumentException. Only ERROR_EXPANDING
                // changes anything: it hides the progress that expandPlaylist showed.
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                switch (status) {
                case ERROR_EXPANDING: {
                    radio.hideRefreshProgress();
                    break;
                }
                default:
                    break;
                }
            }
        }
    }
}
