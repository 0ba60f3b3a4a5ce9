/*
 * Applies the playlist manager's results to Radio91822. A loaded or expanded playlist replaces the
 * shown one, keeps the current repeat and playlist modes, is synced into the audio service and is
 * shown in the list. A failed load starts an expansion from resources. An expansion, or a failed
 * one, ends the refresh spinner.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91822$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio91822 activity;
	
	public Radio91822$PlaylistManagerReceiver(Radio91822 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		
    	if ("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
    		// This is worked out against the old playlist, before the field is replaced. A service
    		// that has no playlist at all counts as playing this one.
    		final boolean playingCurrentList = 
				activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
    		
    		// Both modes are read before the assignment, because getPlaylistMode takes the mode
    		// from the playlist the field still holds.
    		RepeatMode repeatMode = activity.currentRepeatMode();
    		PlaylistMode mode = activity.getPlaylistMode();
			Playlist newPlaylist = Radio91822_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(mode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				// Only a load saves here; an expansion is requested with SAVE_AFTER_EXPANDING
				// instead.
				activity.savePlaylist();
				if (playingCurrentList)
				{
    				activity.audioService.setPlaylist(activity.playlist);
    				activity.audioService.refresh();
				}
				activity.updateControls();
				// A paused track of this playlist starts blinking again after the controls are
				// redrawn.
				if (activity.audioService != null && activity.isPlayingCurrentPlaylist() 
					&& activity.audioService.getState() == PlayerState.Paused)
				{
					activity.startBlinking();
				}
			}
		}
		else if ("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			activity.expandPlaylist();
		}
		else if ("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// The same adoption as for a load, without saving, updating controls or blinking.
			final boolean playingCurrentList = 
				activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
    		
    		RepeatMode repeatMode = activity.currentRepeatMode();
    		PlaylistMode mode = activity.getPlaylistMode();
			Playlist newPlaylist = Radio91822_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(mode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				if (playingCurrentList)
				{
    				activity.audioService.setPlaylist(activity.playlist);
    				activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when no playlist arrived.
			activity.hideProgress();
		}
		else if ("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.ERROR".equals(action))
		{
        	String statusString = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
        	if (statusString != null)
        	{
        		// valueOf throws on an unknown status name. Only ERROR_EXPANDING ends the spinner;
        		// other statuses are ignored.
        		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        		switch (status)
        		{		
        			case ERROR_EXPANDING:
        				activity.hideProgress();
        				break;
        				
					default:
						break;
        		}
        	}
		}
	}
}
