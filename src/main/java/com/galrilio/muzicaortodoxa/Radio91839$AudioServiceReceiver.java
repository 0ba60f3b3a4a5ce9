/*
 * Mirrors AudioService broadcasts onto the radio screen's controls. State changes switch the play
 * and pause buttons, reset or size the seek bar, and start or stop the progress timer. Position
 * updates move the seek bar and the time label, and text or error broadcasts rewrite the title
 * line. Every broadcast is dropped unless the activity's playlist is the one the bound service
 * holds. It reads and writes the activity's package-private views and fields, and looks up the
 * seek bar itself when the activity has not cached it.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91839$AudioServiceReceiver extends BroadcastReceiver {
    final Radio91839 activity;

    public Radio91839$AudioServiceReceiver(final Radio91839 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        // isCurrentPlaylistPlaying is false while the service is unbound or either playlist is
        // missing, so broadcasts that arrive before the service connects are discarded, not
        // queued.
        if (activity.isCurrentPlaylistPlaying()) {
            if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant; Enum.valueOf
                // throws on a null or unknown name, and nothing here catches it.
                switch(PlayerState.valueOf(state)) {
                    // Preparing shows the pause button, sets the seek bar and the time to zero,
                    // and stops the progress timer, so a new track starts from 0:00.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressUpdater != null) {
                            if (activity.timeCurrentView != null) {
                                // The timer is stopped only once the time view has been found, and
                                // the view is then set VISIBLE, so it is shown whatever state the
                                // timer left it in.
                                activity.progressUpdater.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;

                    // The seek bar is looked up again here because onStop clears the cached
                    // reference.
                    case Stopped:
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressUpdater != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressUpdater.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop, a real track title is blanked, but the no-track message is
                        // left in place.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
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
                        // updatePlaybackUi fills in the time and, while the service plays,
                        // schedules the next position update one second later.
                        activity.updatePlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressUpdater != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressUpdater.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused is the only state that starts the progress timer; the other three
                    // handled states stop it.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressUpdater != null) {
                            activity.progressUpdater.start();
                        }
                        break;

                    default:
                        break;
                }

                // Only STATE_CHANGED redraws the list, so rows that mark the playing track change
                // when the player state moves.
                final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from SEEK_POSITION and is 0 if the extra is absent. The time
                // label is updated even when no seek bar exists.
                if (activity.seekBar != null) {
                    final int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track message. Real text is blanked when
                // the service is Stopped and the title does not already read the no-track message,
                // the same rule the Stopped case applies. Example: service Stopped, title "Track
                // A", text "Track B" → the title becomes "".
                if (text != null && text.length() != 0) {
                    if (activity.audioService != null &&
                            activity.audioService.getState() == PlayerState.Stopped &&
                            activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(text);
            } else if (!"com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
