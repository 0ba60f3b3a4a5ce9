/*
 * Reflects playback broadcasts from the audio service in Radio91822's controls, but only while the
 * service is playing the playlist the activity shows. State changes switch the play and pause
 * buttons, reset or size the seek bar, start or stop the paused blink and redraw the list.
 * Position, now-playing text and error broadcasts update the seek bar, the time text and the title
 * line.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91822$AudioServiceReceiver extends BroadcastReceiver 
{
	final Radio91822 activity;
	
	public Radio91822$AudioServiceReceiver(Radio91822 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
		
		// Broadcasts about any other playlist, or arriving while no service is bound, are dropped,
		// so this screen shows only its own playback.
		if (activity.isPlayingCurrentPlaylist()) 
		{
			if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) 
			{
				String stateName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
				intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlayerState name.
				PlayerState newState = PlayerState.valueOf(stateName);
				
				switch (newState)
				{
					case Preparing:
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;
						
					// The no_track text is left in place when playback stops; any other title is
					// cleared.
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopBlinking();
						if (activity.statusText != null && 
							!activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;
						
					case Playing:
						// The seek bar spans the track, in milliseconds like its progress.
						if (activity.seekBar == null)
						{
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null && activity.audioService != null)
						{
							activity.seekBar.setMax(activity.audioService.getDuration());
						}
						activity.updateControls();
						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
						break;
						
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startBlinking();
						break;
						
					default:
						break;
				}
				// This runs after each state change, so the rows are redrawn with the new player
				// state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) 
			{
				// The position is in the seek bar's units, whose maximum comes from getDuration
				// when playing starts. The time text is written even when no seek bar has been
				// found.
				if (activity.seekBar != null)
				{
    				int seekPosition = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
    				activity.seekBar.setProgress(seekPosition);
    				activity.setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
    				int seekPosition = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
    				activity.setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
			{
				String message = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. While the service is stopped, other text
				// is blanked, matching the Stopped case, unless the title currently reads
				// no_track.
				if (message == null || message.length() == 0)
				{
					message = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null && 
					activity.audioService.getState() == PlayerState.Stopped &&
					activity.statusText != null && 
					!activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					message = "";
				}
				activity.setTrackTitle(message);	
			}
			else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) 
			{
				// A null message leaves the title as it was.
				String message = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
				if (message != null)
				{
    				activity.setTrackTitle(message);	
				}
			}
		}
	}
}
