package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists loaded or expanded by the playlist manager to the activity, then syncs them
 * with the service.
 */
public class Radio91812$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio91812 activity;

	public Radio91812$PlaylistManagerReceiver(Radio91812 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Radio91812 activity = this.activity;
		if ("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Playlist has been loaded from local file or resource.
        	boolean samePlaylist = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

        	// Apply repeat and shuffle to latest version of playlist.
        	String savedRepeat = activity.getSavedMode("REPEAT_MODE");
        	RepeatMode repeatMode = (savedRepeat != null) ? RepeatMode.valueOf(savedRepeat) : Radio91812.getRepeatMode();
        	PlaylistMode mode = activity.getPlaylistMode();

    	   	Playlist updatedPlaylist = Radio91812_PlaylistManager.getCurrentPlaylist();
        	if (updatedPlaylist != null) {
                activity.playlist = updatedPlaylist;
	            activity.playlist.setRepeatMode(repeatMode);
	            activity.playlist.setPlaylistMode(mode);
	            
	            // Sync current playing track with new information.
	            activity.syncServicePlaylist(activity.playlist);

        		// Display refreshed list.
        		activity.updateListAdapter(activity.getListView());
        		
        		// Save the latest version of playlist.
        		activity.savePlaylist();

        		if (samePlaylist) {
        			activity.audioService.setPlaylist(activity.playlist);
	    		  	activity.audioService.refresh();
        		}
        		activity.updateNowPlaying();

    			if ((activity.audioService != null) && activity.isPlayingPlaylist()
    					&& (activity.audioService.getState() == PlayerState.Paused)) {
    				activity.startProgressTimer();
    			}
        	}
        } else if ("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Playlist has not been loaded from local file, so expand it instead.
			activity.expandPlaylist();
        } else if ("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Playlist has been expanded from resource and must be displayed.
        	boolean samePlaylist = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

        	// Apply repeat and shuffle to latest version of playlist.
        	String savedRepeat = activity.getSavedMode("REPEAT_MODE");
        	RepeatMode repeatMode = (savedRepeat != null) ? RepeatMode.valueOf(savedRepeat) : Radio91812.getRepeatMode();
        	PlaylistMode mode = activity.getPlaylistMode();

    	   	Playlist updatedPlaylist = Radio91812_PlaylistManager.getCurrentPlaylist();
        	if (updatedPlaylist != null) {
                activity.playlist = updatedPlaylist;
	            activity.playlist.setRepeatMode(repeatMode);
	            activity.playlist.setPlaylistMode(mode);
	            
	            // Sync current playing track with new information.
	            activity.syncServicePlaylist(activity.playlist);

        		// Display refreshed list.
        		activity.updateListAdapter(activity.getListView());
    
        		if (samePlaylist) {
        			activity.audioService.setPlaylist(activity.playlist);
	    		  	activity.audioService.refresh();
        		}
        	}
        	
    		// Runs even when no playlist came back, so the spinner never stays on.
    		activity.hideRefreshProgress();
        } else if ("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	// Nothing to do.
        } else if ("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.ERROR".equals(action)) {
   			String stateString = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
   			if (stateString != null) {
   				// valueOf throws if the status extra is not a PlaylistStatus name.
   				PlaylistStatus status = PlaylistStatus.valueOf(stateString);
    			switch (status) {
        			case ERROR_EXPANDING:
						// Unable to expand playlist, so hide progress indicator.
	        	   		activity.hideRefreshProgress();
						break;
        			default:
        				break;
	        	}
	        }
        }
    }
}
