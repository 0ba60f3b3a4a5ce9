/*
 * Keeps the activity's player controls in step with the audio service's broadcasts. Nothing
 * happens unless the activity's playlist is the one the service is playing. STATE_CHANGED drives
 * the play and pause buttons, seek bar, time text and the pause blink timer, then redraws the
 * list. POSITION_CHANGED moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED and ERROR update
 * the title line. The receiver works only through the activity's package-visible fields and
 * methods.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91811$AudioServiceReceiver extends BroadcastReceiver {

    final Radio91811 radio;

    public Radio91811$AudioServiceReceiver(Radio91811 radio1) {
        super();
        radio = radio1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast about another playlist is dropped here, so other stations' playback never
        // touches this screen.
        if (radio.isPlaylistActive()) {
            if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent
                        .getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                intent.getIntExtra(
                        "com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant exactly. Enum.valueOf throws on
                // any other text and on null.
                PlayerState playerState = PlayerState
                        .valueOf(stateText);
                switch (playerState) {
                    case Playing:
                        // The seek bar spans the track, in milliseconds like its progress.
                        if (radio.seekBar == null)
                            radio.seekBar = ((SeekBar) radio
                                    .findViewById(R.id.seekbar));
                        if (radio.seekBar != null && radio.audioService != null)
                            radio.seekBar.setMax(radio.audioService.getDuration());
                        radio.updatePlaybackState();
                        radio.updatePlayPauseButtons(true);
                        // The trackTimer runs only while paused. Stopping it and forcing the time
                        // view visible keeps the time from being left hidden partway through a
                        // blink.
                        if (radio.trackTimer != null
                                && radio.timeCurrentView != null) {
                            radio.trackTimer.stop();
                            radio.timeCurrentView
                                    .setVisibility(View.VISIBLE);
                        }
                        break;

                    // Stopped resets the seek bar and time to zero and shows the play button.
                    case Stopped:
                        if (radio.seekBar == null)
                            radio.seekBar = ((SeekBar) radio
                                    .findViewById(R.id.seekbar));
                        if (radio.seekBar != null)
                            radio.seekBar.setProgress(0);
                        radio.showCurrentTime("0:00");
                        radio.updatePlayPauseButtons(false);
                        if (radio.trackTimer != null
                                && radio.timeCurrentView != null) {
                            radio.trackTimer.stop();
                            radio.timeCurrentView
                                    .setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop, unless it already reads as the
                        // no_track text, which is kept.
                        if (radio.statusText != null
                                && !radio.statusText
                                .equals(radio
                                        .getString(R.string.no_track)))
                            radio.setTrackTitle("");
                        break;

                    // Paused leaves the seek bar and time where playback stopped and only starts
                    // the blink timer.
                    case Paused:
                        radio.updatePlayPauseButtons(false);
                        if (radio.trackTimer != null)
                            radio.trackTimer.start();
                        break;

                    // Preparing shows the service's now-playing text and the pause button before
                    // the track starts.
                    case Preparing:
                        if (radio.audioService != null)
                            radio.setTrackTitle(radio.audioService
                                    .getNowPlayingText());
                        radio.updatePlayPauseButtons(true);
                        if (radio.trackTimer != null
                                && radio.timeCurrentView != null) {
                            radio.trackTimer.stop();
                            radio.timeCurrentView
                                    .setVisibility(View.VISIBLE);
                        }
                        // Unlike the Stopped case, the seek bar is not looked up here. It is reset
                        // only if an earlier case already found it.
                        if (radio.seekBar != null)
                            radio.seekBar.setProgress(0);
                        radio.showCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                // Refresh the list to reflect the state change
                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra is in milliseconds, the same unit as the seek bar's
                // maximum, so it goes straight into setProgress. Without a seek bar, only the time
                // text moves.
                if (radio.seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(position);
                    radio.showCurrentTime(TimeFormatter
                            .format(position));
                } else {
                    radio.showCurrentTime(TimeFormatter
                            .format(intent.getIntExtra(
                                    "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION",
                                    0)));
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String title = intent
                        .getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // Stopped is blanked, unless the title is already no_track, which matches the
                // Stopped case above.
                if (title == null || title.length() == 0)
                    title = radio.getString(R.string.no_track);
                else if (radio.audioService != null
                        && radio.audioService.getState() == PlayerState.Stopped
                        && radio.statusText != null
                        && !radio.statusText.equals(radio
                        .getString(R.string.no_track)))
                    title = "";
                radio.setTrackTitle(title);
            } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action))

                ;
            else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (errorMessage != null)
                    radio.setTrackTitle(errorMessage);
            }
        }
    }
}
