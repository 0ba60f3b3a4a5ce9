/*
 * Keeps the activity's play controls in step with the playback service's broadcasts. Nothing is
 * done unless isPlayingThisPlaylist reports that the service holds the activity's own playlist.
 * STATE_CHANGED switches on the named PlayerState to set the title, the play/pause buttons, the
 * seek bar and the time text, then redraws the list. POSITION_CHANGED moves the seek bar and the
 * clock, and NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the title line. The receiver reads and
 * writes the activity's package-private fields directly and relies on its lazy view lookups.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91840$AudioServiceReceiver extends BroadcastReceiver {
    final Radio91840 activity;

    public Radio91840$AudioServiceReceiver(Radio91840 context) {
        super();
        this.activity = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingThisPlaylist is false while audioService is null, so broadcasts that arrive
        // before the service is bound, or that concern another playlist, are dropped whole.
        if (activity.isPlayingThisPlaylist()) {
            if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateName = intent
                        .getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                intent
                        .getIntExtra(
                                "com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
                                0);
                // The STATE extra must be the exact name of a PlayerState constant. Enum.valueOf
                // throws IllegalArgumentException for any other name and NullPointerException when
                // the extra is missing.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService
                                    .getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, so pause shows
                        // while the track loads. The seek bar and the clock are reset to zero.
                        activity.updatePlayPauseButtons(true);
                        // The timer is stopped only when both the timer and the time view exist.
                        // With either one missing, the timer is left as it is.
                        if ((activity.progressUpdater != null)
                                && (activity.currentTimeText != null)) {
                            activity.progressUpdater
                                    .stop();
                            activity.currentTimeText
                                    .setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // The seek bar spans the track, in milliseconds like its progress.
                        if (activity.seekBar == null) {
                            // The seek bar is found again when the field is null, as it is after
                            // the activity's onStop clears it.
                            activity.seekBar = (SeekBar) activity
                                    .findViewById(R.id.seekbar);
                        }
                        if ((activity.seekBar != null) && (activity.audioService != null)) {
                            // The seek bar's maximum is reset on each Playing state, so a new
                            // track's duration replaces the old one before progress updates
                            // arrive.
                            activity.seekBar.setMax(activity.audioService.getDuration());
                        }
                        // updatePlaybackState reads the current position and, while playing,
                        // schedules the next clock refresh.
                        activity.updatePlaybackState();
                        activity.updatePlayPauseButtons(true);
                        if ((activity.progressUpdater != null)
                                && (activity.currentTimeText != null)) {
                            activity.progressUpdater
                                    .stop();
                            activity.currentTimeText
                                    .setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused is the only state that starts progressUpdater. Preparing, Playing and
                    // Stopped all stop it.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressUpdater != null) {
                            activity.progressUpdater
                                    .start();
                        }
                        break;
                    case Stopped:
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity
                                    .findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if ((activity.progressUpdater != null)
                                && (activity.currentTimeText != null)) {
                            activity.progressUpdater
                                    .stop();
                            activity.currentTimeText
                                    .setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when statusText is set and differs from the
                        // no-track string. A null statusText leaves the title alone.
                        if ((activity.statusText != null)
                                && (!activity.statusText
                                .equals(activity
                                        .getString(R.string.no_track)))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that the list reflects the new
                // state.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (activity.seekBar != null) {
                    // The position is applied on the same scale as the seek bar's maximum, which
                    // comes from getDuration. TimeFormatter turns it into the clock text.
                    int seekPosition = intent
                            .getIntExtra(
                                    "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter
                            .format(seekPosition));
                } else {
                    // Without a seek bar only the clock text moves.
                    int seekPosition = intent
                            .getIntExtra(
                                    "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    activity.setCurrentTime(TimeFormatter
                            .format(seekPosition));
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String title = intent
                        .getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                // A non-empty text is still replaced by an empty title when the service is Stopped
                // and the title isn't already the no-track string. A missing or empty text shows
                // the no-track string.
                if ((title != null) && (title.length() != 0)) {
                    if ((activity.audioService != null)
                            && (activity.audioService
                            .getState() == PlayerState.Stopped)
                            && (activity.statusText != null)
                            && (!activity.statusText.equals(activity
                            .getString(R.string.no_track)))) {
                        title = "";
                    }
                } else {
                    title = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(title);
            } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR"
                    .equals(action)) {
                String errMessage = intent
                        .getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                // A null message leaves the title line unchanged.
                if (errMessage != null) {
                    activity.setTrackTitle(errMessage);
                }
            }
        }
    }
}
