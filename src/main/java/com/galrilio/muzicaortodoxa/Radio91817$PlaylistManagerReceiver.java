/*
 * Receives the playlist manager service's results and installs them as the activity's playlist. A
 * loaded or expanded playlist is read from the manager's static current playlist and given the
 * repeat and shuffle modes in effect. It then goes through syncPlaylistWithService and is shown in
 * the list. It is set on the service again if the service held the old list or no list. A failed
 * load starts an expansion, whose result comes back as PLAYLIST_EXPANDED, and the expansion result
 * or an expansion error ends the refresh spinner.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91817$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio91817 activity;
    
    public Radio91817$PlaylistManagerReceiver(Radio91817 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String pAction = intent.getAction();
        
        if ("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(pAction)) {
            
            // This is computed before activity.playlist is replaced, because afterwards the
            // comparison would be made against the new list. A service with no playlist also
            // counts as current.
            boolean isCurrentPlaylist = ((activity.audioService != null) &&
            							 ((activity.audioService.getPlaylist() == null) ||
            							  activity.audioService.getPlaylist().isSamePlaylist
            							     (activity.playlist)));
            
            // Both modes are read before the swap, because getPlaylistMode falls back to the
            // activity's playlist when no mode is saved; reading first takes the old list's mode.
            RepeatMode currentRepeat = activity.getCurrentRepeatMode();
            PlaylistMode currentMode = activity.getPlaylistMode();
            
            Playlist newPlaylist = Radio91817_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
            	activity.playlist = newPlaylist;
            	
            	// Set the expected playlist modes (shuffle and repeat)
                activity.playlist.setRepeatMode(currentRepeat);
                activity.playlist.setPlaylistMode(currentMode);
                
                // Sync up to the correct track in the playlist
            	activity.syncPlaylistWithService(activity.playlist);
            	// The list is drawn after syncPlaylistWithService has settled the current index
            	// and the player state.
            	activity.updateListView(activity.getListView());
                
            	// Save the playlist again now that we updated the list
            	activity.savePlaylist();
                
            	// If we are playing the old set of files, switch to the new ones
            	if (isCurrentPlaylist) {
            		activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
            	}
            	
            	// Title and time are refreshed now that the service may be playing from the new
            	// list.
            	activity.updatePlaybackProgress();
            	
            	if ((activity.audioService != null) && activity.isCurrentPlaylistActive()) {
                    // A paused player gets the timer started here, as a Paused broadcast would
                    // otherwise have done.
                    if (activity.audioService.getState() == PlayerState.Paused) {
                    	if (activity.progressTimer != null) {
                    		activity.progressTimer.start();
                    	}
                    }
                }
            }
            
        } else if ("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(pAction)) {
        	// A failed load falls back to expansion; expandPlaylist also shows the refresh
        	// spinner.
        	activity.expandPlaylist();
            
        } else if ("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(pAction)) {
            
            boolean isCurrentPlaylist = ((activity.audioService != null) &&
            							 ((activity.audioService.getPlaylist() == null) ||
            							  activity.audioService.getPlaylist().isSamePlaylist
            							     (activity.playlist)));
            
            RepeatMode currentRepeat = activity.getCurrentRepeatMode();
            PlaylistMode currentMode = activity.getPlaylistMode();
            
            // Unlike the loaded case, no save is requested here, because expandPlaylist sends
            // SAVE_AFTER_EXPANDING true to the manager.
            Playlist newPlaylist = Radio91817_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
            	activity.playlist = newPlaylist;
            	
            	// Set the expected playlist modes (shuffle and repeat)
                activity.playlist.setRepeatMode(currentRepeat);
                activity.playlist.setPlaylistMode(currentMode);
                
                // Sync up to the correct track in the playlist
            	activity.syncPlaylistWithService(activity.playlist);
            	activity.updateListView(activity.getListView());
                
            	// If we are playing the old set of files, switch to the new ones
            	if (isCurrentPlaylist) {
            		activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
            	}
            }
            
        	// The spinner is hidden even when no playlist came back.
        	activity.hideRefreshProgress();
            
        } else if ("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(pAction)) {
        	// Requested by Save intent. Nothing to do.
            
        } else if ("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.broadcast.ERROR".equals(pAction)) {
            
            String statusStr = intent.getStringExtra
                    ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                // valueOf throws if STATUS holds a name that is not a PlaylistStatus.
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                
                switch (status) {
                // Only an expansion error ends the spinner; other statuses change nothing.
                case ERROR_EXPANDING: {
                	activity.hideRefreshProgress();
                	break;
                }
                default: {
                	break;
                }
                }
            }
        }
    }
}
