/*
 * Mirrors the audio service's playback broadcasts into the activity's controls. State changes
 * switch the play and pause buttons, the seek bar, the time text and the blink timer; position
 * updates move the seek bar and the time; text and error broadcasts set the title line. Everything
 * is ignored unless the service holds a playlist the same as the activity's, so playback of
 * another playlist leaves this screen untouched. The seek bar is looked up again when missing,
 * because the activity nulls it in onStop.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91835$AudioServiceReceiver extends BroadcastReceiver {

	final Radio91835 radio;

	public Radio91835$AudioServiceReceiver(Radio91835 activity) {
		super();
		radio = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (radio.isPlaylistPlaying()) {
			if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
				intent.getIntExtra(
						"com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
						0);
				// PlayerState.valueOf throws when the STATE extra is missing or names no constant,
				// and nothing here catches it.
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state) {
				case Playing:
					// The seek bar spans the track, in milliseconds like its progress.
					if (radio.seekBar == null)
						radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
					if (radio.seekBar != null && radio.audioService != null)
						radio.seekBar.setMax(radio.audioService.getDuration());
					radio.updateNowPlaying();
					radio.updatePlayPauseButtons(true);
					// Stopping the timer that the Paused case starts, and forcing the time view
					// visible, gives a steady time display again.
					if (radio.progressTimer != null
							&& radio.timeCurrent != null) {
						radio.progressTimer.stop();
						radio.timeCurrent.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					radio.updatePlayPauseButtons(false);
					if (radio.progressTimer != null) {
						radio.progressTimer.start();
					}
					break;

				case Stopped:
					if (radio.seekBar == null)
						radio.seekBar = (SeekBar) radio
								.findViewById(R.id.seekbar);
					if (radio.seekBar != null)
						radio.seekBar.setProgress(0);
					radio.setTimeText("0:00");

					radio.updatePlayPauseButtons(false);
					if (radio.progressTimer != null
							&& radio.timeCurrent != null) {
						radio.progressTimer.stop();
						radio.timeCurrent.setVisibility(View.VISIBLE);
					}
					// The title is cleared on stop unless it already shows the no-track string, so
					// that message stays up.
					if (radio.statusText != null
							&& !radio.statusText.equals(radio
									.getString(R.string.no_track))) {
						radio.setTrackTitle("");
					}
					break;

				case Preparing:
					if (radio.audioService != null)
						radio.setTrackTitle(radio.audioService
								.getNowPlayingText());
					radio.updatePlayPauseButtons(true);
					if (radio.progressTimer != null
							&& radio.timeCurrent != null) {
						radio.progressTimer.stop();
						radio.timeCurrent.setVisibility(View.VISIBLE);
					}
					if (radio.seekBar != null)
						radio.seekBar.setProgress(0);
					radio.setTimeText("0:00");
					break;

				default:
					break;
				}
				BaseAdapter adapter = (BaseAdapter) radio
						.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Without a seek bar, because it was never looked up or was cleared in onStop,
				// only the time text follows the SEEK_POSITION offset.
				if (radio.seekBar != null) {
					int offset = intent
							.getIntExtra(
									"com.galrilio.muzicaortodoxa.extra.SEEK_POSITION",
									0);
					radio.seekBar.setProgress(offset);
					radio.setTimeText(TimeFormatter
							.format(offset));
				} else {
					int offset = intent
							.getIntExtra(
									"com.galrilio.muzicaortodoxa.extra.SEEK_POSITION",
									0);
					radio.setTimeText(TimeFormatter
							.format(offset));
				}
			} else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. A real text is blanked while the
				// service is Stopped and the title shows something other than no-track, which
				// matches what the Stopped case does.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = radio.getString(R.string.no_track);
				} else {
					if (radio.audioService != null
							&& radio.audioService.getState() == PlayerState.Stopped) {
						if (radio.statusText == null
								|| radio.statusText.equals(radio
										.getString(R.string.no_track))) {
							// do nothing
						} else {
							nowPlaying = "";
						}
					}
				}
				radio.setTrackTitle(nowPlaying);
			} else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// do nothing
			} else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
				// An error without a message leaves the title as it was.
				if (errorMessage != null) {
					radio.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
