package com.galrilio.muzicaortodoxa;

import android.os.Environment;

/**
 * Checks on the device's settings and storage.
 */
public final class SettingsUtils {

	private SettingsUtils() {
	}

	/** External storage is there and can be written. */
	public static boolean isStorageAvailable() {
		// Storage mounted read-only reports a different state, so it counts as unavailable here.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
