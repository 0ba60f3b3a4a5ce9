/*
 * Mirrors the audio service's playback broadcasts onto Radio91818's controls. State, position,
 * now-playing text and error reports update the title line, seek bar, elapsed time, play/pause
 * buttons and progress timer. The receiver writes straight into the activity's package-private
 * fields and looks views up again when the activity has nulled them. It ignores every broadcast
 * while the service plays some other playlist. It is registered in the activity's onStart and
 * unregistered in its onStop.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/** BroadcastReceiver that receives state changes from the active service. */
public class Radio91818$AudioServiceReceiver extends BroadcastReceiver {
  final Radio91818 activity;

  public Radio91818$AudioServiceReceiver(Radio91818 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // Ignore updates from a player that is not our current playlist
    boolean playlistMatches = activity.isPlayingThisPlaylist();

    if (playlistMatches) {
      if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {

        String s = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
        intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);

        // valueOf throws if the STATE extra is missing or is not the exact name of a PlayerState
        // constant, so the sender must put an enum name there.
        switch (PlayerState.valueOf(s)) {
        case Preparing:
          if (activity.audioService != null) {
            activity.setTrackTitle(activity.audioService.getNowPlayingText());
          }
          // Preparing counts as stoppable, so the pause button already shows while the track is
          // being prepared.
          activity.updatePlayPauseButtons(true);
          // Only the Paused branch starts the progress timer. Every other state stops it and sets
          // the elapsed time view back to visible.
          if ((activity.progressTimer != null) && (activity.timeCurrentView != null)) {
            activity.progressTimer.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
          }
          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setTimeText("0:00");
          break;

        case Playing: {
          // The seek bar spans the track, in milliseconds like its progress.
          if (activity.seekBar == null) {
            // onStop sets seekBar to null, so after a restart the first Playing or Stopped
            // broadcast finds the view again.
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
          }
          if ((activity.seekBar != null) && (activity.audioService != null)) {
            activity.seekBar.setMax(activity.audioService.getDuration());
          }
          // updatePlaybackUi refreshes the title and time and, while the service is playing, posts
          // the timeUpdater that keeps the time moving.
          activity.updatePlaybackUi();
          activity.updatePlayPauseButtons(true);
          if ((activity.progressTimer != null) && (activity.timeCurrentView != null)) {
            activity.progressTimer.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
          }
        }
          break;

        case Paused: {
          activity.updatePlayPauseButtons(false);
          if (activity.progressTimer != null) {
            activity.progressTimer.start();
          }
        }
          break;

        case Stopped: {
          // Reset the seek bar and timer
          if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
          }
          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setTimeText("0:00");

          activity.updatePlayPauseButtons(false);

          if ((activity.progressTimer != null) && (activity.timeCurrentView != null)) {
            activity.progressTimer.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
          }
          if (activity.statusText != null) {
            // A "no track" title is kept as it is. Any other title is cleared when playback stops.
            if (!(activity.statusText.equals(activity.getString(R.string.no_track)))) {
              activity.setTrackTitle("");
            }
          }
        }
          break;

        default:
          break;
        }

        // Notify anyone who cares that the state has changed
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        // Rows redraw so that the per-track state icons follow the new state.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
        // Update the SeekBar
        if (activity.seekBar != null) {
          // SEEK_POSITION defaults to 0 when missing. The elapsed time is written in both
          // branches; only the seek bar update is skipped when the view was never found.
          int seekPos = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(seekPos);
          activity.setTimeText(TimeFormatter.format(seekPos));
        } else {
          int seekPos = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
          activity.setTimeText(TimeFormatter.format(seekPos));
        }
      } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the "no track" string. Non-empty text is blanked while the service is
        // stopped unless the title already reads "no track", which matches the rule used in the
        // Stopped branch.
        if ((text == null) || (text.length() == 0)) {
          text = activity.getString(R.string.no_track);
        } else if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped)) {
          if ((activity.statusText != null) && (!(activity.statusText.equals(activity.getString(R.string.no_track))))) {
            text = "";
          }
        }
        activity.setTrackTitle(text);
      } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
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
