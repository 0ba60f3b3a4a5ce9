/*
 * Keeps the Radio91844 activity's player controls in step with the audio service's broadcasts.
 * onReceive does nothing unless isPlayingPlaylist reports that the service holds the activity's
 * playlist. State changes set the play and pause buttons, the seek bar, the time text and the
 * progress ticker, then redraw the list. Position broadcasts move the seek bar and time text.
 * Now-playing text and error broadcasts set the title line. The receiver reads and writes the
 * activity's package-private fields directly, and looks seekBar up by id again when it has been
 * cleared.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91844$AudioServiceReceiver extends BroadcastReceiver {
    final Radio91844 activity;
    
    public Radio91844$AudioServiceReceiver(Radio91844 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts about another playlist must not overwrite this screen, so every branch below
        // is gated on the service holding this activity's playlist.
        if (activity.isPlayingPlaylist()) {
            PlayerState state;
            BaseAdapter list;
            String trackTitle;
            if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlayerState constant: valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                state = PlayerState.valueOf(intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE"));
                intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                switch (state) {
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        // Preparing is treated as playing, so the pause button shows while the
                        // track loads, and the seek bar and time restart from zero.
                        activity.updatePlayButtons(true);
                        if (activity.progressTicker != null &&
                            activity.currentTimeView != null) {
                            // Stopping the ticker and then forcing the time view visible leaves it
                            // shown in this state, whatever the ticker last did to it. Stopped and
                            // Playing repeat the same step.
                            activity.progressTicker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again here before
                        // being reset.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        activity.updatePlayButtons(false);
                        if (activity.progressTicker != null &&
                            activity.currentTimeView != null) {
                            activity.progressTicker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already reads the no-track string, so a
                        // stopped player keeps no stale track name.
                        if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // The seek bar spans the track, in milliseconds like its progress.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null && activity.audioService != null) {
                            activity.seekBar.setMax(activity.audioService.getDuration());
                        }
                        // updatePlaybackState refreshes the time text and, while the service is
                        // playing, schedules progressRunnable one second later.
                        activity.updatePlaybackState();
                        activity.updatePlayButtons(true);
                        if (activity.progressTicker != null &&
                            activity.currentTimeView != null) {
                            activity.progressTicker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        activity.updatePlayButtons(false);
                        // Of the handled states, Paused is the only one that starts the ticker.
                        // Preparing, Stopped and Playing stop it.
                        if (activity.progressTicker != null) {
                            activity.progressTicker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any STATE_CHANGED broadcast, including states that
                // fall to the default branch.
                list = (BaseAdapter)activity.getListAdapter();
                if (list != null) {
                    list.notifyDataSetChanged();
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position is shown on the seek bar, whose maximum was set from
                    // getDuration in the Playing case, and is formatted as time text by
                    // TimeFormatter. Without a seek bar, only the text changes.
                    int seekPosition = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                trackTitle = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string.
                if (trackTitle == null ||
                    trackTitle.length() == 0) {
                    trackTitle = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null) {
                        // A non-empty text is still blanked while the service is stopped and the
                        // title does not already read no-track, which matches the Stopped handling
                        // above.
                        if (activity.audioService.getState() == PlayerState.Stopped &&
                            activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                activity.setTrackTitle(trackTitle);
            } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
