/*
 * Mirrors the audio service's broadcasts onto the Radio91845 activity: play and pause buttons,
 * seek bar, elapsed-time text, title line and track list. Every broadcast is dropped unless the
 * service is playing the activity's own playlist, so playback of another list leaves this screen
 * alone. STATE_CHANGED drives the buttons and the blink timer (progressUpdater), which runs only
 * while paused. POSITION_CHANGED moves the bar and time text, and NOW_PLAYING_TEXT_CHANGED and
 * ERROR set the title. The activity registers it in onStart and unregisters it in onStop.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91845$AudioServiceReceiver 
	extends BroadcastReceiver
	{
		final Radio91845 radio;
		
		public Radio91845$AudioServiceReceiver ( final Radio91845 activity )
		{
			super();
			this.radio = activity;
		}
		
		@Override
        public void onReceive (Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			// isPlayingPlaylist needs a bound service and a playlist, so every broadcast that
			// arrives before the service connects is ignored.
			if (radio.isPlayingPlaylist()) {
				if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals (action)) {
					// The MediaPlayer's state has changed.
					String bStateStr = intent.getStringExtra ("com.galrilio.muzicaortodoxa.extra.STATE");
					intent.getIntExtra ("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
					
					// The STATE extra must hold the exact name of a PlayerState constant, since
					// Enum.valueOf accepts nothing else.
					PlayerState bState = PlayerState.valueOf (bStateStr);
					
					switch (bState) {
						case Preparing :
							if (radio.audioService != null)
								radio.setTrackTitle (radio.audioService.getNowPlayingText());
							// Passing true shows the pause button only when this playlist is the
							// service's, which the check above already ensures.
							radio.updatePlayPauseButtons (true);
							// Leaving Paused stops the blink timer and shows the time view, when both
							// exist.
							if ((radio.progressUpdater != null) && (radio.currentTimeView != null)) {
								radio.progressUpdater.stop();
								radio.currentTimeView.setVisibility (View.VISIBLE);
							}
							// A preparing track starts from zero, so the bar and time are reset
							// before the first POSITION_CHANGED arrives.
							if (radio.seekBar != null)
								radio.seekBar.setProgress (0);
							radio.setCurrentTime ("0:00");
						    break;
	
						case Paused :
							radio.updatePlayPauseButtons (false);
							// Only Paused starts the blink timer; every other state stops it and
							// forces the time view visible, so the blink never leaves it hidden.
							if (radio.progressUpdater != null)
								radio.progressUpdater.start();
						    break;
						
						case Playing :
							// The seek bar spans the track, in milliseconds like its progress.
							if (radio.seekBar == null)
								radio.seekBar = (SeekBar) radio.findViewById (R.id.seekbar);
							// onStop clears seekBar, so it is looked up again here. The max is the
							// track duration, e.g. 185000 ms gives a bar from 0 to 185000 that
							// POSITION_CHANGED values fill directly.
							if ((radio.seekBar != null) && (radio.audioService != null))
								radio.seekBar.setMax (radio.audioService.getDuration());
							radio.updateNowPlaying();
							radio.updatePlayPauseButtons (true);
							
							if ((radio.progressUpdater != null) && (radio.currentTimeView != null)) {
								radio.progressUpdater.stop();
								radio.currentTimeView.setVisibility (View.VISIBLE);
							}
							
							break;
						
						case Stopped :
							if (radio.seekBar == null)
								radio.seekBar = (SeekBar) radio.findViewById (R.id.seekbar);
							if (radio.seekBar != null)
								radio.seekBar.setProgress (0);
							radio.setCurrentTime ("0:00");
							
							radio.updatePlayPauseButtons (false);
							if ((radio.progressUpdater != null) && (radio.currentTimeView != null)) {
								radio.progressUpdater.stop();
								radio.currentTimeView.setVisibility (View.VISIBLE);
							}
							
							if (radio.statusText != null) {
								// A stop clears the title unless it already shows the no_track
								// text, so that message survives.
								if (!radio.statusText.equals (radio.getString(R.string.no_track))) {
									radio.setTrackTitle ("");
								}
							}
							
							break;
						
						default :
							break;
					}
                
	                // Runs after every state change so the rows can show the new state.
	                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter(); 
	                if (adapter != null)
	                	adapter.notifyDataSetChanged(); 
	            }
	            else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals (action)) {
		            // The playback position of the current track has changed.
	            	if (radio.seekBar != null) {
	            		// The position is in milliseconds, 0 when absent; e.g. 65000 goes straight
	            		// to the bar and through TimeFormatter to the time text.
	            		int  seekPos = intent.getIntExtra ("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);

	            		radio.seekBar.setProgress (seekPos);
	            		radio.setCurrentTime (TimeFormatter.format(seekPos));
	            	}
	            	else {
	            		// Without a seek bar only the time text moves.
	            		int  seekPos = intent.getIntExtra ("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);

	            		radio.setCurrentTime (TimeFormatter.format(seekPos));
	            	}
	            }
	            else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
	            	String msg = intent.getStringExtra ("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
		            
	            	// A missing or empty text becomes the no_track string.
	            	if ((msg == null) || (msg.length() == 0)) {
	            		msg = radio.getString (R.string.no_track);
	            	}
	            	else if (radio.audioService != null) {
	            		// While stopped, incoming text is blanked unless the title currently shows
	            		// no_track, matching what the Stopped branch leaves; e.g. title "Kyrie"
	            		// and a Stopped service turn an incoming "Kyrie" into "".
	            		if (radio.audioService.getState() == PlayerState.Stopped) {
	            			if (radio.statusText != null) {
	            				if (!radio.statusText.equals (radio.getString(R.string.no_track))) {
	            					msg = "";
	            				}
	            			}
	            		}
	            	}
	            	
		            radio.setTrackTitle (msg);
	            }
	            else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals (action)) {
	            	// Track changes need no handling here.
	            }
	            else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals (action)) {
	            	String msg = intent.getStringExtra ("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
	            	
	            	// A missing message leaves the title as it is.
	            	if (msg != null) {
			            radio.setTrackTitle (msg);
	            	}
	            }
			}
        }
	}
