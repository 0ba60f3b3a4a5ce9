/*
 * Mirrors AudioService broadcasts into the activity's controls: state changes, position ticks,
 * now-playing text and errors. Every broadcast is dropped unless the service's playlist is the
 * activity's playlist. The receiver writes straight into the activity's package-private fields
 * (seekBar, timeCurrentView, playbackHelper) and calls its setters, which look views up again when
 * the cached ones are null. playbackHelper is started on Paused and stopped on Preparing, Stopped
 * and Playing, and each stop also makes the time view visible.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

// Player management callback for the AudioService
public class Radio91846$AudioServiceReceiver extends BroadcastReceiver {
    final Radio91846 activity;

    public Radio91846$AudioServiceReceiver(Radio91846 radio91846) {
        activity = radio91846;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String s = intent.getAction();
        // Another playlist may own the service. Its state must not drive this screen's buttons or
        // title.
        if(!activity.isPlayingThisPlaylist()) {
        	return;
        }
        if("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(s)) {
            String s1 = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
            intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
            // PlayerState.valueOf throws if the STATE extra is missing or is not a constant name.
            switch (PlayerState.valueOf(s1)) {
                default:
                    break;

                case Preparing: 
                    if (activity.audioService != null) {
                    	// show ("connecting")
                    	activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    // Preparing counts as playing, so the pause button shows while the stream
                    // connects.
                    activity.updatePlayPauseButtons(true);
                    // This stops the timer that Paused started and shows the elapsed-time view
                    // again.
                    if (activity.timeCurrentView != null && activity.playbackHelper != null) {
                    	activity.playbackHelper.stop();
                    	activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTime("0:00");
                    break;
                    
                case Stopped: 
                    // onStop nulls seekBar, so it is looked up again here before it is reset to
                    // zero.
                    if (activity.seekBar == null) {
                    	activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTime("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.timeCurrentView != null && activity.playbackHelper != null) {
                    	activity.playbackHelper.stop();
                    	activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared unless it already reads the no_track text.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    	activity.setTrackTitle("");
                    break;
                    
                case Playing: 
                    // The seek bar spans the track, in milliseconds like its progress.
                    if (activity.seekBar == null)
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    if (activity.seekBar != null && activity.audioService != null)
                        activity.seekBar.setMax(activity.audioService.getDuration());
                    // When the service reports that it is playing, updateNowPlaying restarts the
                    // one-second elapsed-time updater.
                    activity.updateNowPlaying();
                    activity.updatePlayPauseButtons(true);
                    if (activity.timeCurrentView != null && activity.playbackHelper != null)
                    {
                    	activity.playbackHelper.stop();
                    	activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                    
                case Paused:  
                    // A paused player shows the play button and runs the timer.
                    activity.updatePlayPauseButtons(false);
                    if (activity.playbackHelper != null) {
                    	activity.playbackHelper.start();
                    }
                    break;
            }
            // Rows are redrawn after any state change.
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null) {
                baseadapter.notifyDataSetChanged();
            }
        } else
        if("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(s)) {
            // The position extra is in milliseconds, the same unit as the seek bar's maximum set
            // on Playing. A missing extra counts as 0.
            if(activity.seekBar != null) {
                int i = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(i);
                activity.setCurrentTime(TimeFormatter.format(i));
            } else {
                int j = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                activity.setCurrentTime(TimeFormatter.format(j));
            }
        } else
        if("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
            String s2 = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track string. Non-empty text that arrives while the
            // service is Stopped is blanked, matching what the Stopped branch does to the title.
            if(s2 == null || s2.length() == 0) {
                s2 = activity.getString(R.string.no_track);
            } else
            if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
            {
                s2 = "";
            }
            activity.setTrackTitle(s2);
        } else
        if(!"com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(s)
                && "com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(s))
        {
            // TRACK_CHANGED matches none of the branches, so it does nothing. A null error message
            // leaves the title unchanged.
            String s3 = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
            if(s3 != null)
                activity.setTrackTitle(s3);
        }
    }
}
