/*
 * Turns playback-service broadcasts into updates of the Radio91842 seek bar, elapsed-time label,
 * play and pause buttons, and title line. A broadcast is acted on only when isPlayingPlaylist says
 * the service is playing this screen's playlist, so activity from another list leaves the screen
 * untouched. State changes reset or rescale the seek bar, switch the buttons and start or stop the
 * ticker. Position changes move the bar and the time label, and text changes rewrite the title.
 * Views are looked up lazily and written back into the activity's fields, because onStop clears
 * the cached seek bar and title view.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91842$AudioServiceReceiver extends BroadcastReceiver {

    final Radio91842 radio;

    public Radio91842$AudioServiceReceiver(Radio91842 activity) {
        super();
        radio = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This is checked once per broadcast. When the playlists differ, not even the list redraw
        // at the end of the state branch happens.
        boolean isPlaying = radio.isPlayingPlaylist();
        if (isPlaying) {
            if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.galrilio.muzicaortodoxa.extra.STATE");
                int type = intent.getIntExtra(
                        "com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws if the STATE extra is missing or does not name a
                // constant, so the service has to send a valid name with every state change.
                switch (PlayerState.valueOf(state)) {
                    case Stopped:
                        // The seek bar is looked up again here because onStop sets radio.seekBar
                        // to null. The found view is stored back so later position broadcasts can
                        // use it.
                        SeekBar seekBar = radio.seekBar;
                        if (seekBar == null) {
                            seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
                            radio.seekBar = seekBar;
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        radio.setCurrentTime("0:00");

                        radio.updatePlayButtons(false);

                        // Stopping the ticker that the Paused case starts, and forcing the label
                        // visible, leaves the elapsed time shown steadily after a stop.
                        if (radio.progressTicker != null) {
                            if (radio.currentTimeView != null) {
                                radio.progressTicker.stop();
                                radio.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked on stop unless it already shows the no-track
                        // string, so that message stays visible.
                        if ((radio.statusText != null) &&
                                (! radio.statusText.equals(radio.getString(R.string.no_track)))) {
                            radio.setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // While preparing, the service's now-playing text replaces the title and
                        // the position goes back to 0:00 before playback begins.
                        if (radio.audioService != null) {
                            String name = radio.audioService.getNowPlayingText();
                            radio.setTrackTitle(name);
                        }
                        radio.updatePlayButtons(true);
                        if (radio.progressTicker != null) {
                            if (radio.currentTimeView != null) {
                                radio.progressTicker.stop();
                                radio.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setCurrentTime("0:00");
                        break;

                    case Playing:
                        // The seek bar spans the track, in milliseconds like its progress.
                        if (radio.seekBar == null) {
                            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
                        }
                        if (radio.seekBar != null && radio.audioService != null) {
                            radio.seekBar.setMax(radio.audioService.getDuration());
                        }
                        // Show current position
                        radio.updatePlaybackState();
                        radio.updatePlayButtons(true);
                        if (radio.progressTicker != null) {
                            if (radio.currentTimeView != null) {
                                radio.progressTicker.stop();
                                radio.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused is the only state that starts the ticker; Stopped, Preparing and
                    // Playing each stop it when the time label exists.
                    case Paused:
                        radio.updatePlayButtons(false);
                        if (radio.progressTicker != null) {
                            radio.progressTicker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Now send a data changed event to the list
                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                // The redraw happens after every state, including unlisted ones, so the rows are
                // redrawn after any state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as position 0. Without a seek bar, only the
                // time label moves.
                if (radio.seekBar != null) {
                    int bookmark = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);

                    radio.seekBar.setProgress(bookmark);
                    radio.setCurrentTime(TimeFormatter.format(bookmark));
                } else {
                    int bookmark = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    String amount = TimeFormatter.format(bookmark);
                    radio.setCurrentTime(amount);
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A real text is blanked
                // while the service is stopped and the title is not already no-track, which
                // matches what the Stopped case does.
                if ((text == null) || (text.length() == 0)) {
                    text = radio.getString(R.string.no_track);
                } else if (radio.audioService != null) {
                    PlayerState state = radio.audioService.getState();
                    if (state == PlayerState.Stopped) {
                        if ((radio.statusText != null) &&
                                (! radio.statusText.equals(radio.getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                radio.setTrackTitle(text);
            } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change
            } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title.
                String msg = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                if (msg != null) {
                    radio.setTrackTitle(msg);
                }
            }
        }
    }
}
