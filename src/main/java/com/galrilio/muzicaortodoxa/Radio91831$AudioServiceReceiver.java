/*
 * Copies the player service's broadcasts onto the activity's controls, but only while
 * isPlayingPlaylist() holds, so broadcasts about another playlist change nothing. A state change
 * sets the play/pause buttons, resets the seek bar or sets its range, and decides whether the
 * position timer runs, then redraws the list. Position broadcasts move the seek bar and the time
 * text, and text and error broadcasts rewrite the title line. It reads and replaces the activity's
 * package-visible fields directly, and looks the seek bar up again when onStop has cleared it.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91831$AudioServiceReceiver extends
		BroadcastReceiver {
	final Radio91831 activity;

	public Radio91831$AudioServiceReceiver(Radio91831 radio) {
		super();
		activity = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (activity.isPlayingPlaylist()) {
			if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED"
					.equals(action)) {
				String requestedState = intent
						.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
				intent.getIntExtra(
						"com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
						0);

				// The STATE extra must hold the name of a PlayerState constant; Enum.valueOf
				// throws for null or an unknown name.
				switch (PlayerState.valueOf(requestedState)) {
				// Stopped zeroes the seek bar and time, shows the play button and clears the title
				// unless it already reads the no-track text.
				case Stopped:
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					} else {
						activity.seekBar = (SeekBar) activity
								.findViewById(R.id.seekbar);
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
					}
					activity.setCurrentTimeText("0:00");
					activity.updatePlayPauseButtons(false);

					// Stopped, Playing and Preparing all stop the position timer and force the
					// time view back to VISIBLE, so only Paused leaves the timer running.
					if ((activity.positionTimer != null)
							&& (activity.currentTimeView != null)) {
						activity.positionTimer.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					// A null statusText leaves the title alone, as does one that already equals
					// the no-track string.
					if ((activity.statusText != null)
							&& activity.statusText.equals(activity
									.getString(R.string.no_track)) == false) {
						activity.setTrackTitle("");
					}
					break;
				case Paused:
					// Paused shows the play button and starts the position timer, the one state
					// here in which it runs.
					activity.updatePlayPauseButtons(false);

					if (activity.positionTimer != null) {
						activity.positionTimer.start();
					}
					break;
				case Playing:
					// The seek bar spans the track, in milliseconds like its progress.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity
								.findViewById(R.id.seekbar);
					}
					if ((activity.seekBar != null) && (activity.audioService != null)) {
						activity.seekBar.setMax(activity.audioService.getDuration());
					}
					// refreshPlaybackUi rewrites the title if its view reference was cleared, sets
					// the time text and may post positionUpdater one second later.
					activity.refreshPlaybackUi();
					activity.updatePlayPauseButtons(true);

					if ((activity.positionTimer != null)
							&& (activity.currentTimeView != null)) {
						activity.positionTimer.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Preparing already shows the pause button, since it passes true, and zeroes the
				// seek bar and the time text.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					if ((activity.positionTimer != null)
							&& (activity.currentTimeView != null)) {
						activity.positionTimer.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;
				default:
					break;
				}

				// The rows are redrawn after every state change so they reflect the updated player
				// state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// SEEK_POSITION uses the seek bar's unit, whose max is the service duration;
				// without a seek bar only the time text changes, and a missing extra reads as 0.
				if (activity.seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.galrilio.muzicaortodoxa.extra.SEEK_POSITION",
									0);
					activity.seekBar.setProgress(position);

					String currentTime = TimeFormatter.format(position);
					activity.setCurrentTimeText(currentTime);
				} else {
					int position = intent
							.getIntExtra(
									"com.galrilio.muzicaortodoxa.extra.SEEK_POSITION",
									0);

					String currentTime = TimeFormatter.format(position);
					activity.setCurrentTimeText(currentTime);
				}
			} else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra(
								"com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string; a real text is blanked
				// instead when the service is Stopped and the title is not already the no-track
				// string.
				if ((text == null) || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else if ((activity.audioService != null)
						&& ((activity.audioService.getState() == PlayerState.Stopped) && (activity.statusText != null)
								&& (activity.statusText
										.equals(activity
												.getString(R.string.no_track)) == false))) {
					text = "";
				}
				activity.setTrackTitle(text);
			} else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// nothing to update here
			} else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
				// A missing error message leaves the title unchanged.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
