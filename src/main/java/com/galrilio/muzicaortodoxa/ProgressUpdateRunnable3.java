/*
 * Refreshes the shown playback position once a second and reposts itself only while the service is
 * playing, so the loop ends on pause or stop and must be posted again to resume.
 */
package com.galrilio.muzicaortodoxa;

final class ProgressUpdateRunnable3 implements Runnable
{
	final Radio91829 radio;

	ProgressUpdateRunnable3(Radio91829 owner)
	{
		radio = owner;
	}

	@Override
	public final void run()
	{
		if (radio.audioService != null)
		{
			if (radio.seekBar != null)
			{
				int position = radio.audioService.getPosition();
				// Minus one means the service has no position, and the time text then falls back
				// to 0:00.
				if (position != -1)
				{
					radio.seekBar.setProgress(position);
					String formatted = TimeFormatter.format(position);
					radio.setTimeText(formatted);
				}
				else
				{
					radio.seekBar.setProgress(position);
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying())
				{
					radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
				}
			}
			else
			{
				// Without a seek bar this branch also syncs the play and pause buttons.
				Radio91829 activity = radio;
				activity.updatePlayPauseButtons(activity.audioService.isPlaying());
				int position = radio.audioService.getPosition();
				if (position != -1)
				{
					String formatted = TimeFormatter.format(position);
					radio.setTimeText(formatted);
				}
				else
				{
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying())
				{
					radio.currentTimeView.postDelayed(radio.progressRunnable, 1000L);
				}
			}
		}
	}
}
