/*
 * Mirrors the audio service's broadcasts onto the Radio91851 controls. Player state changes drive
 * the play/pause buttons, seek bar, elapsed time and title line. Position updates move the seek
 * bar and time label, and now-playing text and error messages go to the title. Nothing is done
 * unless the service is playing the same playlist the activity shows, so playback of another
 * playlist leaves this screen alone. The seek bar and time label are looked up again through the
 * activity when its cached references are null, as they are after it stops.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91851$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Activity whose controls and fields every branch reads and writes.
	 */
	final Radio91851 radio;
	
	public Radio91851$AudioServiceReceiver(Radio91851 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		
		// isPlayingPlaylist needs both a bound service and a playlist, so before the service
		// connects every broadcast is dropped.
		if (radio.isPlayingPlaylist())
		{
			if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action))
			{
	    		String state = intent.getStringExtra(
											"com.galrilio.muzicaortodoxa.extra.STATE");
	    		intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
    			
	    		// A missing STATE extra, or a name that is no PlayerState constant, makes valueOf
	    		// throw. The service's broadcasts therefore have to carry a valid state.
	    		switch (PlayerState.valueOf(state))
	    		{
	    		case Preparing:
	    			if (radio.audioService != null)
	    			{
						radio.setTrackTitle(radio.audioService.getNowPlayingText());
	    			}
					
					radio.updatePlayPauseButtons(true);
					
					// The progress timer is started only in the Paused branch. Preparing, Playing
					// and Stopped all stop it and put the time label back to visible.
					if (radio.scheduler != null && 
							radio.timeCurrentView != null)
					{
						radio.scheduler.stop();
						radio.timeCurrentView.setVisibility(
															View.VISIBLE);
					}
					
					if (radio.seekBar != null)
					{
						radio.seekBar.setProgress(0);
					}
					radio.setTimeText("0:00");
					break;
				case Stopped:
					// The seek bar reference is cleared when the activity stops, so it is found
					// again here before being reset.
					if (radio.seekBar == null)
					{
						radio.seekBar = (SeekBar)radio
									.findViewById(R.id.seekbar);
					}
					if (radio.seekBar != null)
					{
						radio.seekBar.setProgress(0);
					}
					radio.setTimeText("0:00");
					radio.updatePlayPauseButtons(false);
					if (radio.scheduler != null && 
							radio.timeCurrentView != null)
					{
						radio.scheduler.stop();
						radio.timeCurrentView.setVisibility(
															View.VISIBLE);
					}
					
					// Blanks the title on stop, except when it already shows the no-track text,
					// which is kept.
					if (radio.statusText != null && !radio.statusText.equals(
												radio.getString(
																R.string.no_track)))
					{
						radio.setTrackTitle("");
					}
					break;
				case Playing:
					// The seek bar spans the track, in milliseconds like its progress.
					if (radio.seekBar == null)
					{
						radio.seekBar = (SeekBar)radio
									.findViewById(R.id.seekbar);
					}
					if (radio.seekBar != null && radio.audioService != null)
					{
						radio.seekBar.setMax(radio.audioService.getDuration());
					}
					radio.updateNowPlaying();
		            radio.updatePlayPauseButtons(true);
		            if (radio.scheduler != null && 
		            		radio.timeCurrentView != null)
		            {
		            	radio.scheduler.stop();
		            	radio.timeCurrentView.setVisibility(
															View.VISIBLE);
		            }
		            
					break;
				case Paused:
					radio.updatePlayPauseButtons(false);
					
					if (radio.scheduler != null)
					{
						// Only a paused player runs the timer. The other states stop it, as noted
						// above.
						radio.scheduler.start();
					}
					break;
	    		default:
	    			break;
	    		}
	    		
	    		// Update the playlist UI to show the new current playing
	            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
	            if (adapter != null)
	            {
	            	adapter.notifyDataSetChanged();
	            }
			}
			else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(
																				action))
			{
				// Without a seek bar only the time label moves. A broadcast without SEEK_POSITION
				// reads as 0 and shows TimeFormatter.format(0).
				if (radio.seekBar != null)
				{
					int position = intent.getIntExtra(
											"com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(position);
					radio.setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra(
											"com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
					radio.setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
																				action))
			{
				String nowPlayingText = intent.getStringExtra(
																"com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. Otherwise, if the service is stopped and
				// the title holds something other than no-track, the title is blanked, which
				// agrees with what the Stopped branch leaves behind.
				if (nowPlayingText == null || 
					nowPlayingText.length() == 0)
				{
					nowPlayingText = radio.getString(R.string.no_track);
				}
				else if (radio.audioService != null && 
							radio.audioService.getState() == 
									PlayerState.Stopped && 
									radio.statusText != null && 
									!radio.statusText.equals(
													radio.getString(
																	R.string.no_track)))
				{
					nowPlayingText = "";
				}
				
				radio.setTrackTitle(nowPlayingText);
			}
			else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(
																				action))
			{
				// Track changes need no handling here
			}
			else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action))
			{
				// A broadcast without a message leaves the title unchanged.
				String message = intent.getStringExtra(
															"com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
				if (message != null)
				{
					radio.setTrackTitle(message);
				}
			}
		}
	}
	
}
