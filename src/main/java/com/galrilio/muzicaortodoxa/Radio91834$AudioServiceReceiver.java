/*
 * Mirrors the audio service's broadcasts into the list activity's controls. State changes reset or
 * update the seek bar, time text, play/pause buttons and title, position broadcasts move the
 * slider, and text or error broadcasts replace the title line. Every broadcast is dropped unless
 * the service is playing the activity's own playlist, so playback of another list leaves this
 * screen untouched. The receiver works directly on the activity's package-private fields, looking
 * views up again when onStop has cleared them.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Handle the AudioService broadcasts.
 */
public class Radio91834$AudioServiceReceiver
    extends BroadcastReceiver
{
    /**
     * Activity whose fields and helper methods each broadcast drives; set once by the constructor.
     */
    final Radio91834 radioActivity;

    public Radio91834$AudioServiceReceiver(Radio91834 radiolist)
    {
        radioActivity = radiolist;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // isPlayingPlaylist is false while the service or the activity's playlist is null, for
        // example before the service connects, so early broadcasts are ignored.
        if (!radioActivity.isPlayingPlaylist()) {
            return;
        }

        if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
            String playerStateText = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
            int playerTypeNum = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold the exact name of a PlayerState constant; valueOf throws
            // for any other text, including a missing extra.
            PlayerState playerState = PlayerState.valueOf(playerStateText);

            switch (playerState) {
            // A new track is being prepared: show the service's now-playing text, reset the
            // position display to zero and end the paused-state timer.
            case Preparing:
                if (radioActivity.audioService != null) {
                    radioActivity.setTrackTitle (radioActivity.audioService.getNowPlayingText());

                }

                // Passing true does not force the pause button on; updatePlayPauseButtons also
                // requires isPlayingPlaylist, which the early return has already ensured here.
                radioActivity.updatePlayPauseButtons(true);

                // The timer started in the Paused case is stopped and the time view is forced
                // visible together, so the time is left showing rather than in whatever state the
                // timer left it.
                if (radioActivity.progressUpdater != null && radioActivity.timeCurrentView != null) {
                    radioActivity.progressUpdater.stop();
                    radioActivity.timeCurrentView.setVisibility(View.VISIBLE);
                }

                if (radioActivity.seekBar != null) {
                    radioActivity.seekBar.setProgress(0);
                }

                radioActivity.setTimeText("0:00");
                break;

            case Playing:
                // The seek bar spans the track, in milliseconds like its progress.
                if (radioActivity.seekBar == null) {
                    // onStop sets seekBar to null, so it is looked up again before the track
                    // duration is applied as its maximum.
                    radioActivity.seekBar = (SeekBar) radioActivity.findViewById(R.id.seekbar);
                }

                if (radioActivity.seekBar != null && radioActivity.audioService != null) {
                    radioActivity.seekBar.setMax(radioActivity.audioService.getDuration());
                }

                // updateNowPlaying refreshes the time text and schedules the per-second progress
                // runnable while the service reports that it is playing.
                radioActivity.updateNowPlaying();
                radioActivity.updatePlayPauseButtons(true);

                if (radioActivity.progressUpdater != null && radioActivity.timeCurrentView != null) {
                    radioActivity.progressUpdater.stop();// Starts gone so have to show it
                    radioActivity.timeCurrentView.setVisibility ( View.VISIBLE );
                }
                break;

            case Paused:
                // Paused: the play button returns and the progress timer starts; it is stopped
                // again when the state moves to Preparing, Playing or Stopped.
                radioActivity.updatePlayPauseButtons(false);

                if (radioActivity.progressUpdater != null) {
                    radioActivity.progressUpdater.start();
                }
                break;

            case Stopped:
                // Stopped: the slider and time go back to zero and the buttons to the not-playing
                // state, whatever the previous state was.
                if (radioActivity.seekBar == null) {
                    radioActivity.seekBar = (SeekBar) radioActivity.findViewById(R.id.seekbar);
                }

                if (radioActivity.seekBar != null) {
                    radioActivity.seekBar.setProgress(0);
                }

                radioActivity.setTimeText("0:00");

                // Sanity check
                radioActivity.updatePlayPauseButtons(false);

                if (radioActivity.progressUpdater != null && radioActivity.timeCurrentView != null) {
                    radioActivity.progressUpdater.stop();
                    radioActivity.timeCurrentView.setVisibility(View.VISIBLE);
                }

                // The title is blanked unless it already holds the no-track string, so that
                // message stays visible after a stop.
                if (radioActivity.statusText != null && !radioActivity.statusText.equals(radioActivity.getString(R.string.no_track))) {
                    radioActivity.setTrackTitle("");
                }
                
                break;

            default:
                break;

            } // end switch (playerState)

            // Redraws the rows after any state change, including states the switch ignores, so the
            // list matches the new player state.
            BaseAdapter adapter = (BaseAdapter) radioActivity.getListAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
            // Update the slider
            if ( radioActivity.seekBar != null ) {
                // The position is read in the same unit as the seek bar's maximum and defaults to
                // 0; both branches update the time text, while only the first also moves the
                // slider, which may still be null before the first Playing broadcast.
                int pos = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);

                radioActivity.seekBar.setProgress(pos);
                radioActivity.setTimeText(TimeFormatter.format(pos));
            } else {
                int pos = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                radioActivity.setTimeText(TimeFormatter.format(pos));
            }
        } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");

            // A missing or empty text shows the no-track string rather than leaving the title
            // blank.
            if (title == null || title.length() == 0) {
                title = radioActivity.getString(R.string.no_track);
            } else {
                // Clear the title when the player is stopped
                if (radioActivity.audioService != null && radioActivity.audioService.getState() == PlayerState.Stopped) {
                    // Nonempty text that arrives while the service is already Stopped is blanked,
                    // matching the Stopped case above; when the title currently reads the no-track
                    // string, the new text is shown instead.
                    if (radioActivity.statusText != null && !radioActivity.statusText.equals(radioActivity.getString(R.string.no_track))) {
                        title = "";
                    }
                }
            }

            radioActivity.setTrackTitle(title);
        } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to update
        } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
            // A missing message leaves the current title unchanged.
            if (errorMessage != null) {
                radioActivity.setTrackTitle(errorMessage);
            }
        }
    }
}
