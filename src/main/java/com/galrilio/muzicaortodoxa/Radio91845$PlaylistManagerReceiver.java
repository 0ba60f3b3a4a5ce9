/*
 * Applies the playlist manager's broadcasts to the Radio91845 activity. A loaded or expanded
 * playlist is taken from Radio91845_PlaylistManager.getCurrentPlaylist(), given the saved repeat
 * and shuffle modes, matched to the audio service's current track and shown in the list. It is
 * handed to the service only when the service held no playlist or was playing the old one. A
 * report that no saved playlist exists starts an expansion, and the end or failure of an expansion
 * hides the refresh spinner.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91845$PlaylistManagerReceiver
	extends BroadcastReceiver
	{
    	final Radio91845 radio;
    	
		public Radio91845$PlaylistManagerReceiver ( final Radio91845 activity )
		{
			super();
			radio = activity;
		}
		
		@Override
        public void onReceive (Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
				// Evaluated before radio.playlist is replaced, so it compares the service's list
				// with the old playlist; it is also true when the service holds no playlist.
				boolean playlistPlaying     = ((radio.audioService != null) && ((radio.audioService.getPlaylist() == null) || (radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)))) ? true : false;
	    	     
				RepeatMode  bRepeatMode = radio.getRepeatMode();
				PlaylistMode    playbackMode = radio.getPlaybackMode();
				Playlist    playlist    = Radio91845_PlaylistManager.getCurrentPlaylist();
       
				if (playlist != null) {
           			radio.playlist = playlist;
           			// The saved repeat mode and the activity's order are applied.
           			radio.playlist.setRepeatMode (bRepeatMode);
           			radio.playlist.setPlaylistMode (playbackMode);
           			
           			// syncServicePlaylist moves the current index onto the service's playing track
           			// before refreshList draws the rows.
           			radio.syncServicePlaylist (radio.playlist);
           	    
					radio.refreshList (radio.getListView());
					// Only the loaded path saves here; an expansion is saved by the manager, as
					// expandPlaylist requests.
					radio.savePlaylist();
           		
					if (playlistPlaying) {
						radio.audioService.setPlaylist (radio.playlist);
						radio.audioService.refresh();
					}
           		
					radio.updateNowPlaying();
           		
					// A paused service blinks the time display.
					if ((radio.audioService != null) && radio.isPlayingPlaylist() && (radio.audioService.getState() == PlayerState.Paused)) {
						if (radio.progressUpdater != null)
							radio.progressUpdater.start();
					}
				}	    
			}
			else if ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
				// No saved playlist exists, so it has to be expanded.
				radio.expandPlaylist();
			}
			else if ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
				// Same test as for PLAYLIST_LOADED, again against the playlist being replaced.
				boolean     playlistPlaying     = ((radio.audioService != null) && ((radio.audioService.getPlaylist() == null) || (radio.audioService.getPlaylist().isSamePlaylist (radio.playlist)))) ? true : false;
	    	    
				RepeatMode  bRepeatMode = radio.getRepeatMode();
				PlaylistMode    playbackMode = radio.getPlaybackMode();
				Playlist    playlist    = Radio91845_PlaylistManager.getCurrentPlaylist();
       
				if (playlist != null) {
           			radio.playlist = playlist;
           			radio.playlist.setRepeatMode (bRepeatMode);
           			radio.playlist.setPlaylistMode (playbackMode);
           			
           			radio.syncServicePlaylist (radio.playlist);
           	   
					radio.refreshList (radio.getListView());
           		
					if (playlistPlaying) {
						radio.audioService.setPlaylist (radio.playlist);
						radio.audioService.refresh();
					}
				}
				
				// Runs even when the manager has no playlist, so the spinner does not stay up
				// after an expansion.
				radio.hideRefreshProgress();
			}
			else if ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
				// Nothing to do once the playlist is saved.
			}
			else if ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.broadcast.ERROR".equals (action)) {
				String status = intent.getStringExtra ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
				
				if (status != null) {
					// STATUS must be the name of a PlaylistStatus constant; only ERROR_EXPANDING
					// acts, hiding the spinner started by expandPlaylist.
					PlaylistStatus s = PlaylistStatus.valueOf (status);
					
					switch (s) {
						case ERROR_EXPANDING :
							radio.hideRefreshProgress();
							break;
							
						default :
							break;
					}
				}
			}
		}
    }
