package com.galrilio.muzicaortodoxa;

/**
 * The order in which a playlist's tracks are played.
 */
public enum PlaylistMode {
	/**
	 * Stored by name in shared preferences, so renaming a constant breaks saved settings.
	 */
	SEQUENTIAL, SHUFFLE
}
