/*
 * Mirrors the playback service's broadcasts in the activity's controls, but only while the service
 * is playing this activity's own playlist; any other broadcast is dropped. State changes set the
 * play and pause buttons, the seek bar, the time text and the blink timer. Position changes move
 * the seek bar and the time, text changes set the title line, and errors show their message. It
 * reads and writes the activity's package-visible fields directly, and looks up the seek bar again
 * whenever the activity has cleared it.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91827$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio91827 radio;

	public Radio91827$AudioServiceReceiver(Radio91827 radioActivity)
	{
		super();
		this.radio = radioActivity;
	}
	@Override
	public void onReceive(Context context,Intent intent)
	{
		String action = intent.getAction();

		// This gate uses the same test as updatePlaybackUi, so a service playing another station's
		// playlist cannot change this screen.
		if (this.radio.isPlayingPlaylist())
		{
			if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED"
					.equals(action))
			{
				String stateName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
				intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlayerState name.
				PlayerState state = PlayerState.valueOf(stateName);

				switch (state)
				{
					case Preparing:
						if (this.radio.audioService != null) {
							this.radio.setTrackTitle(this.radio.audioService.getNowPlayingText());
						}

						// Preparing counts as active, so the pause button shows before any sound
						// starts.
						this.radio.updatePlayPauseButtons(true);

						// Stopping the timer and forcing the time view visible ends any blinking
						// left over from Paused. The Stopped and Playing cases repeat this step.
						if ((this.radio.progressTimer != null) && (this.radio.currentTimeView != null)) {
							this.radio.progressTimer.stop();
							this.radio.currentTimeView.setVisibility(View.VISIBLE);
						}

						if (this.radio.seekBar != null) {
							this.radio.seekBar.setProgress(0);
						}

						this.radio.setTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast that arrives after a
						// restart looks the bar up again before resetting it.
						if (this.radio.seekBar == null) {
							this.radio.seekBar = (SeekBar)this.radio.findViewById(R.id.seekbar);
						}

						if (this.radio.seekBar != null) {
							this.radio.seekBar.setProgress(0);
						}

						this.radio.setTimeText("0:00");

						this.radio.updatePlayPauseButtons(false);

						if ((this.radio.progressTimer != null) && (this.radio.currentTimeView != null)) {
							this.radio.progressTimer.stop();
							this.radio.currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared unless it already shows the no-track text, which is
						// left in place.
						if ((this.radio.statusText != null) &&
								(!this.radio.statusText.equals(this.radio.getString(R.string.no_track)))) {
							this.radio.setTrackTitle("");
						}

						break;
					case Playing:
						// The seek bar spans the track, in milliseconds like its progress.
						if (this.radio.seekBar == null)
						{
							this.radio.seekBar = (SeekBar)this.radio.findViewById(R.id.seekbar);
						}
						if (this.radio.seekBar != null && this.radio.audioService != null)
						{
							// getDuration is applied as the bar's maximum. Progress then comes
							// from POSITION_CHANGED in the same unit.
							this.radio.seekBar.setMax(this.radio.audioService.getDuration());
						}
						this.radio.updatePlaybackUi();

						this.radio.updatePlayPauseButtons(true);

						if ((this.radio.progressTimer != null) && (this.radio.currentTimeView != null)) {
							this.radio.progressTimer.stop();
							this.radio.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						this.radio.updatePlayPauseButtons(false);

						if (this.radio.progressTimer != null) {
							// Paused is the only state that starts the timer; every other handled
							// state stops it.
							this.radio.progressTimer.start();
						}
						break;
					default:
						break;
				}

				// Rows show playback state, so the list is redrawn after every state change.
				BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
				// With no seek bar, only the time text follows the position. The position extra
				// defaults to 0 when absent.
				if (this.radio.seekBar != null) {
					int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);

					this.radio.seekBar.setProgress(position);
					this.radio.setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
					this.radio.setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string. Non-empty text is blanked while the
				// service is Stopped, unless the title already shows no-track. This matches what
				// the Stopped case does to the title.
				if ((text == null) || (text.length() == 0)) {
					text = this.radio.getString(R.string.no_track);
				} else if ((this.radio.audioService != null) && (this.radio.audioService.getState() == PlayerState.Stopped) &&
						(this.radio.statusText != null) &&
						(!this.radio.statusText.equals(this.radio.getString(R.string.no_track)))) {
					text = "";
				}
				this.radio.setTrackTitle(text);
			}
			else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");

				// A broadcast without a message leaves the current title unchanged.
				if (message != null) {
					this.radio.setTrackTitle(message);
				}
			}
		}
	}
}
