/*
 * Updates the current-time display from the audio service's position and reposts
 * radio.positionUpdater every 1000 ms while playing, so updates stop once playback stops. Nothing
 * happens while audioService is null.
 */
package com.galrilio.muzicaortodoxa;

final class RadioProgressUpdater implements Runnable {
	final Radio91831 radio;

	RadioProgressUpdater(Radio91831 r) {
		radio = r;
	}

	@Override
	public final void run() {
		if (radio.audioService != null) {
			int position;
			// With a seek bar, its progress follows the position; without one, the play/pause
			// buttons are refreshed instead.
			if (radio.seekBar != null) {
				position = radio.audioService.getPosition();
				// A position of -1 shows 0:00 while the seek bar still receives -1; any other
				// position is formatted by TimeFormatter.
				if (position != -1) {
					radio.seekBar.setProgress(position);
					radio.setCurrentTimeText(
							TimeFormatter.format(position));
				} else {
					radio.seekBar.setProgress(position);
					radio.setCurrentTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
				}
			} else {
				radio.updatePlayPauseButtons(radio.audioService.isPlaying());
				position = radio.audioService.getPosition();
				if (position != -1) {
					radio.setCurrentTimeText(
							TimeFormatter.format(position));
				} else {
					radio.setCurrentTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					// Reposts on the time view's handler, since there is no seek bar here to post
					// on.
					radio.currentTimeView.postDelayed(radio.positionUpdater,
							1000L);
				}
			}
		}
	}
}
