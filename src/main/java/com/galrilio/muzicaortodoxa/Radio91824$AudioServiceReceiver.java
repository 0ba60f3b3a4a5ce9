/*
 * Keeps the play and pause buttons, seek bar, elapsed time and title line in step with the audio
 * service's broadcasts. It acts only while the service holds the same playlist as the activity,
 * and drops every broadcast otherwise. State changes switch the buttons, reset or resize the seek
 * bar, stop or start the blink timer, and then redraw the list rows. Position broadcasts move the
 * seek bar and the elapsed time, text broadcasts set the title line, and error broadcasts show
 * their message.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91824$AudioServiceReceiver extends BroadcastReceiver {
    
    final Radio91824 activity;

   public Radio91824$AudioServiceReceiver(Radio91824 activity) {
       this.activity = activity;
   }

   @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // False while the service is unbound, the activity has no playlist, or the service plays a
        // different playlist; in those cases nothing below runs.
        boolean forUs = activity.isPlayingThisPlaylist();
        
        if (forUs) {
	        if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
	            
                String state = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
	            int playerType = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
	            // Enum valueOf throws IllegalArgumentException for a name that is not a
	            // PlayerState and NullPointerException when the STATE extra is missing.
	            switch (PlayerState.valueOf(state)) {
	            case Preparing:
	                if (activity.audioService != null) {
	                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
	                }
	                activity.updatePlayPauseButtons(true);
	                if (activity.timeCurrentView != null && activity.progressController != null) {
	                    // The blink timer runs only in the Paused case. Preparing, Stopped and
	                    // Playing all stop it and make the elapsed-time view visible again.
	                    activity.progressController.stop();
	                    activity.timeCurrentView.setVisibility(View.VISIBLE);
	                }
	                if (activity.seekBar != null) {
	                    activity.seekBar.setProgress(0);
	                }
	                activity.setElapsedTime("0:00");
	                break;

	            case Stopped:
	                if (activity.seekBar == null) {
	                    // onStop clears seekBar, so after a restart it is looked up again from the
	                    // layout before use.
	                    activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
	                }
	                if (activity.seekBar != null) {
	                    activity.seekBar.setProgress(0);
	                }
	                activity.setElapsedTime("0:00");
	                activity.updatePlayPauseButtons(false);
	                if (activity.timeCurrentView != null && activity.progressController != null) {
	                    activity.progressController.stop();
	                    activity.timeCurrentView.setVisibility(View.VISIBLE);
	                }
	                // The title is blanked on stop unless it was never set or already shows the
	                // no-track text.
	                if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
	                } else {
	                	activity.setTrackTitle("");
	                }
	                break;

	            case Playing:
	                // The seek bar spans the track, in milliseconds like its progress.
	                if (activity.seekBar == null) {
	                    activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
	                }
	                if (activity.seekBar != null && activity.audioService != null) {
	                    activity.seekBar.setMax(activity.audioService.getDuration());
	                }
	                // With the service now playing, updateProgress refreshes the elapsed time and
	                // posts the progress updater to run after 1000 ms.
	                activity.updateProgress();
	                activity.updatePlayPauseButtons(true);
	                if (activity.timeCurrentView != null && activity.progressController != null) {
	                    activity.progressController.stop();
	                    activity.timeCurrentView.setVisibility(View.VISIBLE);
	                }
	                break;

	            case Paused:
	                activity.updatePlayPauseButtons(false);
	                if (activity.progressController != null) {
	                    // Only the buttons and the blink timer change on Paused; the elapsed time
	                    // and seek bar keep their last values.
	                    activity.progressController.start();
	                }
	                break;

	            default:
	                break;
	            }
	            // Runs after every state broadcast, so the rows show the new player state.
	            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	            
	        } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
	            if (activity.seekBar != null) {
	                // The position is in milliseconds, the same unit as the seek bar's max. For
	                // example, with max 205000, a position of 102500 puts the thumb halfway.
	                int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
	                activity.seekBar.setProgress(position);
	                activity.setElapsedTime(TimeFormatter.format(position));
	            } else {
                    // Without a seek bar only the elapsed-time text is updated.
                    Radio91824 activity = this.activity;
		            int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
	                activity.setElapsedTime(TimeFormatter.format(position));
	            }

	        } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio91824 activity = this.activity;
	            String trackTitle = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
	            // An empty text becomes the no-track string. A real text is blanked instead while
	            // the service is stopped and the title shows something other than no-track, as in
	            // the Stopped case above.
	            if (trackTitle == null || trackTitle.length() == 0) {
	                trackTitle = activity.getString(R.string.no_track);
	            } else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
	                    && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
	                trackTitle = "";
				}
	            activity.setTrackTitle(trackTitle);

	        } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
	            // nothing to do
	
	        } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
	            // A missing ERROR_MESSAGE leaves the title as it was. Unlike in the cache
	            // receiver, an empty message is still shown.
	            String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
	            if (error != null) {
	                activity.setTrackTitle(error);
	            }
	        }
        }
    }

}
