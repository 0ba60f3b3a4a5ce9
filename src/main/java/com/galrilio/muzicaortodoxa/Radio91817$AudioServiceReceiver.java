/*
 * Mirrors the audio service's player broadcasts into the activity's controls: the play and pause
 * buttons, the seek bar, the elapsed-time text and the title line. Nothing is touched unless the
 * activity's playlist is the one the service holds, so a service busy with another list leaves
 * this screen alone. State changes also drive progressTimer. It is started on Paused and stopped
 * in Playing, Stopped and Preparing, where the time view is also forced visible. The seek bar is
 * looked up lazily because onStop clears the activity's seekBar field.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91817$AudioServiceReceiver extends BroadcastReceiver {
    final Radio91817 activity;
    
    public Radio91817$AudioServiceReceiver(Radio91817 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String pAction = intent.getAction();
        
        // This is false while audioService or playlist is null, or while the service holds another
        // playlist, so broadcasts that arrive before binding or loading are dropped.
        boolean isCurrentPlaylist = activity.isCurrentPlaylistActive();
        if (isCurrentPlaylist) {
            
            if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(pAction)) {
            	
                String pState = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                int pPlayerType = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing STATE extra or on a name that is not a PlayerState.
                PlayerState state = PlayerState.valueOf(pState);
                
                switch(state) {
                case Playing: {
                    // The seek bar spans the track, in milliseconds like its progress.
                	if (activity.seekBar == null) {
                		// onStop nulls seekBar, so after a restart the first Playing broadcast
                		// finds it again here.
                		activity.seekBar =
                				(SeekBar) activity.findViewById(R.id.seekbar);
                	}
                	if ((activity.seekBar != null) && (activity.audioService != null)) {
                	    activity.seekBar.setMax(activity.audioService.getDuration());
                	}
                    // updatePlaybackProgress rewrites the time text and, when the service reports
                    // that it is playing, schedules the progress updater.
                    activity.updatePlaybackProgress();
                    activity.updatePlayPauseButtons(true);
                    
                	if ((activity.progressTimer != null) &&
                		(activity.timeCurrentView != null)) {
                    	activity.progressTimer.stop();
                    	activity.timeCurrentView.setVisibility(View.VISIBLE);
                	}
                    
                    break;
                }
                case Paused: {
                    activity.updatePlayPauseButtons(false);
                	// The timer is started only in this state; the other handled states stop it.
                	if (activity.progressTimer != null) {
                		activity.progressTimer.start();
                	}
                    
                    break;
                }
                case Stopped: {
                	if (activity.seekBar == null) {
                		activity.seekBar =
                				(SeekBar) activity.findViewById(R.id.seekbar);
                	}
                	if (activity.seekBar != null) {
                	    activity.seekBar.setProgress(0);
                	}
                	activity.setTimeText("0:00");
                	
                    activity.updatePlayPauseButtons(false);
                    
                	if ((activity.progressTimer != null) &&
                		(activity.timeCurrentView != null)) {
                    	activity.progressTimer.stop();
                    	activity.timeCurrentView.setVisibility(View.VISIBLE);
                	}
                    
                    // A title that shows the no_track text is kept. Any other title is blanked, so
                    // a stopped player shows no leftover track name.
                    if ((activity.statusText != null) &&
                    	! activity.statusText.equals(activity.getString(R.string.no_track))) {
                    	activity.setTrackTitle("");
                    }
                    
                    break;
                }
                case Preparing: {
                	if (activity.audioService != null) {
                		// Preparing shows the service's now-playing text and the pause button
                		// before the track has started.
                		activity.setTrackTitle(activity.audioService.getNowPlayingText());
                	}
                    activity.updatePlayPauseButtons(true);
                    
                	if ((activity.progressTimer != null) &&
                		(activity.timeCurrentView != null)) {
                    	activity.progressTimer.stop();
                    	activity.timeCurrentView.setVisibility(View.VISIBLE);
                	}
                	if (activity.seekBar != null) {
                	    activity.seekBar.setProgress(0);
                	}
                	activity.setTimeText("0:00");
                	
                    break;
                }
                default: {
                	break;
                }
                }
                
                // List rows are redrawn after every STATE_CHANGED, whichever state it carried.
                BaseAdapter listAdapter = (BaseAdapter)
                        activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                
            } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(pAction)) {
            	// seekBar is not looked up in this branch, so until a Playing or Stopped broadcast
            	// finds it, only the time text follows the position.
            	if (activity.seekBar != null) {
	                int n = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
	                activity.seekBar.setProgress(n);
                	activity.setTimeText(TimeFormatter.format(n));
            	} else {
            		int n = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
            		activity.setTimeText(TimeFormatter.format(n));
            	}
                
            } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(pAction)) {
                
            	String nowPlaying = intent.getStringExtra
                        ("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
            	if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
            		nowPlaying = activity.getString(R.string.no_track);
            	} else {
            		// While the service is stopped, a new text blanks the title unless the title
            		// already shows the no_track message. This keeps the blank title left by the
            		// Stopped branch from being overwritten.
            		if ((activity.audioService != null) &&
            			(activity.audioService.getState() == PlayerState.Stopped) &&
            			(activity.statusText != null) &&
            			! activity.statusText.equals(activity.getString(R.string.no_track))) {
            			nowPlaying = "";
            		}
            	}
            	activity.setTrackTitle(nowPlaying);
                
            } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(pAction)) {
            	// Nothing to do
            } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(pAction)) {
                // A missing message leaves the current title in place.
                String errorText = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                if (errorText != null) {
                	activity.setTrackTitle(errorText);
                }
            } 
        }
    }
}
