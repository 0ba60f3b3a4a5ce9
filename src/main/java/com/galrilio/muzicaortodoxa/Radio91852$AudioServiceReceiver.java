/*
 * Copies player service broadcasts into the activity's controls, and acts only while the
 * activity's playlist is the one the service holds. State changes reset or size the seek bar,
 * switch between play and pause buttons, and start or stop the activity's trackInfoLoader timer.
 * Position broadcasts set the seek bar and time text, and text broadcasts set the title line. It
 * reads and writes the activity's package-visible fields directly. Any of them may be null, so
 * every use is guarded or looked up again.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91852$AudioServiceReceiver extends BroadcastReceiver {
	final Radio91852 activity;

	public Radio91852$AudioServiceReceiver(Radio91852 radio91852) {
		super();
		activity = radio91852;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts about a different playlist, or any that arrive while no service is known, are
		// dropped entirely.
		if (activity.isPlayingPlaylist()) {
			if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
				String playerStr = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
				intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or is not a PlayerState name.
				// There is no default case, so a state without a case only reaches the list
				// refresh below.
				switch (PlayerState.valueOf(playerStr)) {
					case Preparing:
						if (activity.audioService != null) {
							String trackTitle = activity.audioService.getNowPlayingText();
							activity.setTrackTitle(trackTitle);
						}
						activity.updatePlayPauseButtons(true);
						// The Paused case starts trackInfoLoader. Leaving pause stops it again and
						// forces the time view back to visible.
						if (activity.trackInfoLoader != null && activity.currentTimeView != null) {
							activity.trackInfoLoader.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);

						activity.setTimeText("0:00");
						break;
					case Stopped:
						// The seek bar reference is cleared in onStop, so it is found again here
						// before being reset.
						if (activity.seekBar == null)
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);

						activity.setTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.trackInfoLoader != null && activity.currentTimeView != null) {
							activity.trackInfoLoader.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopping blanks the title unless it already shows the no-track text. For
						// example, a title "Listening to X" becomes "", but the no-track message
						// stays.
						if (activity.statusText != null) {
							String noTrackText = activity.getString(R.string.no_track);
							if (!activity.statusText.equals(noTrackText))
								activity.setTrackTitle("");
						}
						break;
					case Playing:
						// The seek bar spans the track, in milliseconds like its progress.
						if (activity.seekBar == null)
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						if (activity.seekBar != null && activity.audioService != null)
							activity.seekBar.setMax(activity.audioService.getDuration());
						// updateNowPlaying also posts the activity's timeUpdater one second later
						// while the service reports playing.
						activity.updateNowPlaying();
						activity.updatePlayPauseButtons(true);
						if (activity.trackInfoLoader != null && activity.currentTimeView != null) {
							activity.trackInfoLoader.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.trackInfoLoader != null) {
							activity.trackInfoLoader.start();
						}
						break;
				}

				BaseAdapter tracksAdapter = (BaseAdapter) activity.getListAdapter();
				if (tracksAdapter != null)
					tracksAdapter.notifyDataSetChanged();
			} else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text is written in both branches. Only moving the seek bar depends on
				// it having been found.
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					String positionText = TimeFormatter.format(position);
					activity.setTimeText(positionText);
				} else {
					int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
					String positionText = TimeFormatter.format(position);
					activity.setTimeText(positionText);
				}
			} else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
				// An empty text is replaced by the no-track string. A real text that arrives after
				// the service has stopped is blanked instead, unless the title already reads
				// no-track, which matches the Stopped case above.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else if (activity.audioService != null
					&& activity.audioService.getState() == PlayerState.Stopped
					&& activity.statusText != null) {
					String noTrackText = activity.getString(R.string.no_track);
					if (!activity.statusText.equals(noTrackText)) {
						text = "";
					}
				}
				activity.setTrackTitle(text);
			} else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
				// Only a non-null message replaces the title. TRACK_CHANGED above is accepted but
				// changes nothing.
				if (errMsg != null)
					activity.setTrackTitle(errMsg);
			}
		}
	}
}
