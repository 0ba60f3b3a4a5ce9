/*
 * Reacts to the playlist manager's broadcasts. A loaded or newly expanded playlist, taken from the
 * manager's shared static slot, replaces the activity's playlist, keeps the saved repeat mode and
 * order, and goes to the audio service and the list. A failed load starts an expansion, whose
 * result returns as another broadcast. The refresh spinner is hidden when an expansion ends or
 * fails. Only a load writes the playlist back through savePlaylist.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91824$PlaylistManagerReceiver extends BroadcastReceiver {
    
	final Radio91824 activity;

	public Radio91824$PlaylistManagerReceiver(Radio91824 activity) {
		this.activity = activity;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// Decided before the playlist is replaced: the service takes the new list only if it
        	// held no playlist or held the same playlist as the activity's old one.
        	boolean playNow = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            final RepeatMode repeat = activity.getPlaybackMode();
        	final PlaylistMode playbackOrder = activity.getPlaybackOrder();
	        // The playlist comes through a static field, not the intent. When it is null, this
	        // broadcast changes nothing.
	        Playlist cache = Radio91824_PlaylistManager.getCurrentPlaylist();
        	if (cache != null) {
        		// The manager's playlist takes over, with the saved repeat mode and order applied.
        		activity.playlist = cache;
	    		activity.playlist.setRepeatMode(repeat);
	    		activity.playlist.setPlaylistMode(playbackOrder);
	    		// updateServicePlaylist can leave the service's list unchanged when the service
	    		// plays other tracks, so playNow repeats the hand-over when the service held this
	    		// playlist.
	    		activity.updateServicePlaylist(activity.playlist);
		        activity.updateListView(activity.getListView());
		
		        // save to cache
		        activity.savePlaylist();

            	if (playNow) {
		            activity.audioService.setPlaylist(activity.playlist);
		            activity.audioService.refresh();
            	}
	            
		        // updateProgress acts only while the service plays this playlist, so it has to
		        // follow the hand-over above.
		        activity.updateProgress();
		            
		        // If the newly adopted playlist is already paused in the service, the blink timer
		        // is started here, as the Paused state broadcast would do.
		        if (activity.audioService != null && activity.isPlayingThisPlaylist() && 
		        		activity.audioService.getState() == PlayerState.Paused) {
		            if (activity.progressController != null) {
		                activity.progressController.start();
		            }
		        }
        	}
	            
        } else if ("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// expand it now
        	activity.expandPlaylist();
	            
        } else if ("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	// got a fresh expanded playlist
        	boolean playNow = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            final RepeatMode repeat = activity.getPlaybackMode();
        	final PlaylistMode playbackOrder = activity.getPlaybackOrder();
	        Playlist cache = Radio91824_PlaylistManager.getCurrentPlaylist();
        	if (cache != null) {
        		activity.playlist = cache;
	    		activity.playlist.setRepeatMode(repeat);
	    		activity.playlist.setPlaylistMode(playbackOrder);
	    		activity.updateServicePlaylist(activity.playlist);
		        activity.updateListView(activity.getListView());
		
            	if (playNow) {
		            activity.audioService.setPlaylist(activity.playlist);
		            activity.audioService.refresh();
            	}
        	}
            // Runs whether or not a playlist came back, so the spinner started by expandPlaylist
            // stops once the expansion reports back.
            activity.hideProgressIndicator();

        } else if ("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	// nothing to do

        } else if ("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if (status != null) {
            	// valueOf throws for a STATUS name that is not a PlaylistStatus. Only
            	// ERROR_EXPANDING has an effect: it closes the spinner of the failed expansion.
            	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            	switch (playlistStatus) {
            	case ERROR_EXPANDING:
                    activity.hideProgressIndicator();
            		break;
            	default:
            		break;
            	}
            }
        }
    }

}
