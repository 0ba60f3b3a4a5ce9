/*
 * Mirrors audio service broadcasts in the activity's player controls, but only while the service
 * is playing the activity's own playlist. A state change updates the title, the play/pause
 * buttons, the seek bar and the time label, and then redraws the list. Position changes move the
 * seek bar and the time label, and now-playing text and errors go to the title line. All reads and
 * writes go through the package-private fields and methods of the activity passed in.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Registered in onStart and unregistered in onStop, so it only runs while the activity is started.
 */
public class Radio91849$AudioServiceReceiver extends BroadcastReceiver {
    final Radio91849 radio;

    public Radio91849$AudioServiceReceiver(Radio91849 r) {
        radio = r;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts about any other playlist are dropped here, so a service playing another list
        // leaves these controls untouched.
        if (this.radio.isPlayingThisPlaylist()) {
            if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String playerState = intent
                        .getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                // valueOf needs the STATE extra to be the exact name of a PlayerState constant; a
                // missing or unknown name throws instead of reaching the default case.
                PlayerState state = PlayerState
                        .valueOf(playerState);
                intent.getIntExtra(
                        "com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
                        0);

                switch (state) {
                    // Preparing resets the display for a new track: the service's text becomes the
                    // title, the pause button shows, and the seek bar and time restart at zero.
                    case Preparing:
                        if (radio.audioService != null) {
                            radio.setTrackTitle(radio.audioService.getNowPlayingText());
                        }

                        radio.updatePlayButtons(true);

                        // Paused starts timeUpdater; this state stops it and forces the time label
                        // visible, and Playing and Stopped do the same. Both checks must pass, so
                        // while no time label has been found the timer keeps running.
                        if (radio.timeUpdater != null) {
                            if (radio.currentTimeView != null) {

                                radio.timeUpdater.stop();
                                radio.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        // The seek bar spans the track, in milliseconds like its progress.
                        if (radio.seekBar == null) {
                            // The seek bar is looked up again here because onStop clears the
                            // field.
                            radio.seekBar = (SeekBar) radio
                                    .findViewById(R.id.seekbar);
                        }
                        if (radio.seekBar != null && radio.audioService != null) {
                            radio.seekBar.setMax(radio.audioService.getDuration());
                        }
                        // updateNowPlaying refills the title when trackTitleView was cleared, sets
                        // the time from the service and schedules the next time update.
                        radio.updateNowPlaying();

                        radio.updatePlayButtons(true);

                        if (radio.timeUpdater != null) {
                            if (radio.currentTimeView != null) {

                                radio.timeUpdater.stop();
                                radio.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Stopped:
                        // Update the seek bar if it is shown.
                        if (radio.seekBar == null) {
                            radio.seekBar = (SeekBar) radio
                                    .findViewById(R.id.seekbar);
                        }

                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setCurrentTimeText("0:00");

                        radio.updatePlayButtons(false);

                        if (radio.timeUpdater != null) {
                            if (radio.currentTimeView != null) {

                                radio.timeUpdater.stop();
                                radio.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked on stop unless it already shows the no_track text,
                        // so that message stays on screen.
                        if (radio.statusText != null
                                && !radio.statusText.equals(radio
                                .getString(R.string.no_track))) {
                            radio.setTrackTitle("");
                        }

                        break;

                    case Paused:
                        // Paused shows the play button, because updatePlayButtons only shows pause
                        // when passed true.
                        radio.updatePlayButtons(false);

                        if (radio.timeUpdater != null) {
                            // The timer runs only while paused; every other handled state stops
                            // it.
                            radio.timeUpdater.start();
                        }

                        break;

                    default:
                        break;
                }

                // Runs after every state change, including states the switch ignores, so the rows
                // can redraw for the new state.
                BaseAdapter listAdapter = (BaseAdapter) radio
                        .getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Without a seek bar only the time label moves; the bar stays unset until a
                // Playing or Stopped broadcast looks it up.
                if (radio.seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra(
                                    "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION",
                                    0);
                    radio.seekBar.setProgress(seekPosition);
                    radio.setCurrentTimeText(TimeFormatter
                            .format(seekPosition));
                } else {
                    int seekPosition = intent
                            .getIntExtra(
                                    "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION",
                                    0);
                    radio.setCurrentTimeText(TimeFormatter
                            .format(seekPosition));
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText;

                nowPlayingText = intent
                        .getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                // An empty or absent text becomes the no_track message. A real text is blanked
                // instead when the service is stopped and the title is not already no_track, which
                // matches the Stopped case above.
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = radio
                            .getString(R.string.no_track);
                } else if (radio.audioService != null) {
                    PlayerState state = radio.audioService
                            .getState();
                    if (state == PlayerState.Stopped) {
                        if (radio.statusText != null
                                && !radio.statusText
                                .equals(radio
                                        .getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                radio.setTrackTitle(nowPlayingText);
            } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                // A broadcast without a message changes nothing.
                if (errorMessage != null) {
                    radio.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
