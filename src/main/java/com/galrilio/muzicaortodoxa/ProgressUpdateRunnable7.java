/*
 * Shows the service's playback position and reposts itself after 1000 ms while the service reports
 * playing, so updates stop once playback halts. With a seek bar it moves the bar and time text;
 * without one it also refreshes the play buttons and reposts on timeCurrent.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdateRunnable7 implements Runnable {
	final Radio91847 activity;

	ProgressUpdateRunnable7(final Radio91847 theActivity) {
		activity = theActivity;
	}
	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				final int position = activity.audioService.getPosition();
				// A position of -1 shows as 0:00.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					activity.setTimeText(TimeFormatter.format(position));
				}
				else {
					activity.seekBar.setProgress(position);
					activity.setTimeText("0:00");
				}
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.progressUpdater, 1000);
				}
			}
			else {
				activity.updatePlayButtons(activity.audioService.isPlaying());
				final int position = activity.audioService.getPosition();
				if (position != -1) {
					activity.setTimeText(TimeFormatter.format(position));
				}
				else {
					activity.setTimeText("0:00");
				}
				if (activity.audioService.isPlaying()) {
					activity.timeCurrent.postDelayed(activity.progressUpdater, 1000);
				}
			}
		}
	}
}
