/*
 * Applies the playlist manager's results to the Radio91851 activity. A loaded or expanded playlist
 * is read from Radio91851_PlaylistManager's shared current playlist and given the activity's
 * repeat and playlist modes. It is then synced to the audio service and shown in the list. A
 * failed load triggers an expansion instead, and an ERROR_EXPANDING error hides the refresh
 * progress. Both the service hand-over test and the mode reads are done before the activity's
 * playlist field is replaced, because each depends on the old playlist.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91851$PlaylistManagerReceiver extends BroadcastReceiver 
{
	/**
	 * Activity whose playlist field, list and audio service each result updates.
	 */
	final Radio91851 radio;
	
	public Radio91851$PlaylistManagerReceiver(Radio91851 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		boolean playingPlaylist;
		
		if ("com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Decided against the playlist about to be replaced. The service adopts the new one
			// only if it has no playlist or is playing the old one.
			playingPlaylist = radio.audioService != null && 
						(radio.audioService.getPlaylist() == null || 
									radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
			
	        // getPlaylistMode prefers the activity's playlist field, so it must be read before
	        // that field is reassigned. Read later, it would return the mode the new playlist
	        // arrived with.
	        RepeatMode loadedRepeatMode = radio.getRepeatMode();
	        PlaylistMode loadedPlaylistMode = 
    								radio.getPlaylistMode();
            
	        Playlist newPlaylist = Radio91851_PlaylistManager.getCurrentPlaylist();
            
            if (newPlaylist != null)
            {
            	radio.playlist = newPlaylist;
            	radio.playlist.setRepeatMode(loadedRepeatMode);
            	radio.playlist.setPlaylistMode(loadedPlaylistMode);
            	
            	// The playlist field has just been set to newPlaylist, so syncServicePlaylist
            	// receives the same object it compares against.
            	radio.syncServicePlaylist(radio.playlist);

            	radio.refreshList(radio.getListView());
            	
            	// Only the load path saves here. Expansion is started with SAVE_AFTER_EXPANDING,
            	// so the expanded branch below does not save again.
            	radio.savePlaylist();
            	if (playingPlaylist)
            	{
            		radio.audioService.setPlaylist(radio.playlist);
    	        	radio.audioService.refresh();
            	}
            	
            	radio.updateNowPlaying();
                // If the service is paused on this playlist, the progress timer is restarted, as
                // the audio receiver does on a Paused state.
                if (radio.audioService != null && radio.isPlayingPlaylist() && 
                		radio.audioService.getState() == 
									PlayerState.Paused)
                {
                	if (radio.scheduler != null)
                	{
                		radio.scheduler.start();
                	}
                }
            }
		}
		else if ("com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// When the saved file could not be used, the playlist is rebuilt by expansion.
			// expandPlaylist shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING error
			// arrives here.
			radio.expandPlaylist();
		}
		else if ("com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			playingPlaylist = radio.audioService != null && 
						(radio.audioService.getPlaylist() == null || 
									radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
			
	        RepeatMode expandedRepeatMode = radio.getRepeatMode();
	        PlaylistMode expandedPlaylistMode = 
					radio.getPlaylistMode();
            
	        Playlist newPlaylist = 
					Radio91851_PlaylistManager.getCurrentPlaylist();
            
            if (newPlaylist != null)
            {
            	radio.playlist = newPlaylist;
            	radio.playlist.setRepeatMode(expandedRepeatMode);
            	radio.playlist.setPlaylistMode(expandedPlaylistMode);
            	
            	radio.syncServicePlaylist(radio.playlist);
        	
            	radio.refreshList(radio.getListView());
        	
            	if (playingPlaylist)
            	{
            		radio.audioService.setPlaylist(radio.playlist);
            		radio.audioService.refresh();
            	}
            }
        
            // Progress is hidden even when no playlist came back, so the refresh spinner does not
            // stay up.
            radio.hideProgress();
		}
		else if ("com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to do once the playlist is saved
		}
		else if ("com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusString = intent.getStringExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
			
			if (statusString != null)
			{
				// valueOf throws for a status name that is no PlaylistStatus constant.
				PlaylistStatus status = 
						PlaylistStatus.valueOf(statusString);
				
				switch (status)
		    	{
		    	case ERROR_EXPANDING:
		    		radio.hideProgress();
		    		break;
		    	default:
		    		break;
		    	}
			}
		}
	}
}
