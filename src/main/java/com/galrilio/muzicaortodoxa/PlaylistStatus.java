package com.galrilio.muzicaortodoxa;

/**
 * Status a playlist manager keeps in its shared preferences and sends with its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Names are stored and broadcast as strings and read back with valueOf(), so renaming a
	 * constant breaks older values.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
	EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
