package com.galrilio.muzicaortodoxa;

/**
 * How the stations keep their cached tracks: the playing track's entry is protected from being
 * unmarked, and queued tracks are not downloaded on their own.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	public static boolean isProtectionEnabled() {
		// Both answers are constants; nothing changes them at run time.
		return true;
	}

	public static boolean isAutoCacheEnabled() {
		return false;
	}
}
