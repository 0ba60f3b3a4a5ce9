/*
 * Maps playback-service broadcasts onto the activity's player controls, but only while the service
 * is playing this activity's playlist; otherwise every broadcast is ignored. STATE_CHANGED reads
 * the STATE extra as a PlayerState name and sets the buttons, progress timer, seek bar and title
 * for that state, then redraws the list. POSITION_CHANGED moves the seek bar and the time text.
 * NOW_PLAYING_TEXT_CHANGED and ERROR write to the title line.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91812$AudioServiceReceiver extends BroadcastReceiver {
	final Radio91812 activity;

	public Radio91812$AudioServiceReceiver(Radio91812 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Checked first so that broadcasts about another playlist the service may be playing leave
		// this screen untouched.
		if (activity.isPlayingPlaylist()) {
			if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateString = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
				intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws for a name that is not a PlayerState constant, and for a
				// null STATE extra.
				PlayerState state = PlayerState.valueOf(stateString);
	        	
				switch (state) {
				// Preparing shows the service's now-playing text and the pause button, and resets
				// the seek bar and time to zero before playback begins.
				case Preparing:
					if (activity.audioService != null) {
	    				activity.setTrackTitle(activity.audioService.getNowPlayingText());
			        }
					
					activity.updatePlayPauseButtons(true);
					activity.stopProgressTimer();
	
					if (activity.seekBar != null) {
				     	activity.seekBar.setProgress(0);
			        }
			    	activity.setCurrentTime("0:00");
					break;
				case Stopped:
				    // Update seekbar and time elements with an initial zero state.
					activity.resetProgress();
					activity.updatePlayPauseButtons(false);
					activity.stopProgressTimer();
	
					// A null statusText skips this; a title that already reads no_track is kept,
					// and any other title is blanked once playback stops.
					if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
						activity.setTrackTitle("");
					break;
				case Playing:
					// The seek bar spans the track, in milliseconds like its progress.
					if (activity.seekBar == null)
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					if ((activity.seekBar != null) && (activity.audioService != null))
						activity.seekBar.setMax(activity.audioService.getDuration());
					// updateNowPlaying refreshes the time text and buttons from the service and
					// schedules timeUpdater when the service reports playing.
					activity.updateNowPlaying();
			        activity.updatePlayPauseButtons(true);
			        // stopProgressTimer also makes the time view visible again, so the time shows
			        // steadily while playing.
			        activity.stopProgressTimer();
					break;
				case Paused:
			        activity.updatePlayPauseButtons(false);
			        // Paused is the only state that starts progressTimer; Preparing, Stopped and
			        // Playing all stop it.
			        activity.startProgressTimer();
					break;
				default:
					break;
				}
	
				// Update playlist time info.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position defaults to 0 when the extra is missing. It sets the seek bar
					// progress on the same scale as the max set from getDuration, and
					// TimeFormatter turns it into text such as "0:00".
					int currentTime = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(currentTime);
					activity.setCurrentTime(TimeFormatter.format(currentTime));
				} else {
					// Without a seek bar only the time text is updated.
					int currentTime = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
					activity.setCurrentTime(TimeFormatter.format(currentTime));
				}
			} else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the no_track string, so the title line never
				// goes blank just because the service sent nothing.
				if ((title != null) && (title.length() != 0)) {
					// Don't show a new title while the player is stopped.
					if ((activity.audioService != null)
					  && (activity.audioService.getState() == PlayerState.Stopped)
					  && (activity.statusText != null)
					  && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = activity.getString(R.string.no_track);
				}
	
				activity.setTrackTitle(title);
			} else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update.
			} else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
		    		activity.setTrackTitle(errorMessage);
				}
			}
		}
    }
}
