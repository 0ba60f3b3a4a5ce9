/*
 * Mirrors the playback service's broadcasts onto the activity's controls, but only while
 * isPlayingPlaylist holds, so events for another playlist leave this screen alone. STATE_CHANGED
 * sets the play and pause buttons, the seek bar and the elapsed time, starting progressUpdater on
 * Paused and stopping it on Playing, Stopped and Preparing. POSITION_CHANGED moves the seek bar
 * and time, and text and error broadcasts replace the title. The receiver works directly on the
 * activity's package-private fields, and each state change ends with a list redraw.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receiver for updating the list position based on playback service
 * broadcasts.
 */
public class Radio91828$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Activity instance that created the receiver
     */
    final Radio91828 activity;

    /**
     * Constructs a receiver object for the given activity.
     * @param activity Current activity instance.
     */
    public Radio91828$AudioServiceReceiver(Radio91828 activity) {
        super();

        this.activity = activity;
    }

    /**
     * Called when this object receives an event from the audio
     * service, communicating its state to the activity.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (activity.isPlayingPlaylist()) {
            if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                int type = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws if the STATE extra is missing or names no constant,
                // so every STATE_CHANGED sender must set it.
                PlayerState state = PlayerState.valueOf(stateName);

                switch (state) {
                    case Playing: {
                        // The seek bar spans the track, in milliseconds like its progress.
                        if (activity.seekBar == null) {
                            // onStop nulls seekBar, so the Playing and Stopped branches look it up
                            // again; Preparing does not, and skips the bar while it is null.
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null && activity.audioService != null) {
                            activity.seekBar.setMax(activity.audioService.getDuration());
                        }
                        activity.updatePlaybackState();

                        activity.updatePlayPauseButtons(true);

                        // progressUpdater runs only after the Paused branch; the other branches
                        // stop it and set the time view visible, so the time shows whatever
                        // visibility the timer left. If no time view has been found yet, the timer
                        // is not stopped here.
                        if (activity.progressUpdater != null) {
                            if (activity.currentTimeView != null) {
                                activity.progressUpdater.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    case Paused: {
                        activity.updatePlayPauseButtons(false);

                        if (activity.progressUpdater != null) {
                            activity.progressUpdater.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTime("0:00");

                        activity.updatePlayPauseButtons(false);

                        if (activity.progressUpdater != null) {
                            if (activity.currentTimeView != null) {
                                activity.progressUpdater.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is cleared on stop unless it already shows the no_track text,
                        // so that message survives a stop.
                        if (activity.statusText != null && ! activity.statusText.equals(
                                activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }

                        break;
                    }

                    case Preparing: {
                        if (activity.audioService != null) {
                            // Preparing shows the service's now-playing text and the pause button,
                            // and resets the bar and time to zero.
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        activity.updatePlayPauseButtons(true);

                        if (activity.progressUpdater != null) {
                            if (activity.currentTimeView != null) {
                                activity.progressUpdater.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTime("0:00");
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change ends with a list redraw so the rows can show the service's
                // new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION is in milliseconds, the unit of the bar's progress and maximum;
                // without a bar only the time text changes.
                if (activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no_track text. With the service stopped, any
                // other text is blanked unless the title already shows no_track: a title of Hymn
                // plus a stopped service gives an empty title, while a title showing no_track
                // takes the new text.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() ==
                        PlayerState.Stopped) {
                    if (activity.statusText != null && ! activity.statusText.equals(
                            activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }

                activity.setTrackTitle(text);
            } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");

                // A null message is ignored; an empty one still replaces the title.
                if (error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
