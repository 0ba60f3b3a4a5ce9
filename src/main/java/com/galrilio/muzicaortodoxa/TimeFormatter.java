package com.galrilio.muzicaortodoxa;

/**
 * Formats a playback position in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int milliseconds) {
		// Negative positions show as 0:00; 65000 ms gives 1:05 and 3725000 ms gives 1:02:05.
		int seconds = Math.max(milliseconds, 0) / 1000;
		int hours = seconds / 3600;
		// Minutes wrap at 60 once hours are shown.
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%d:%02d", minutes, seconds);
	}
}
