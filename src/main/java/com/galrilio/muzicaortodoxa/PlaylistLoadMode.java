package com.galrilio.muzicaortodoxa;

/**
 * How a playlist came to be loaded; kept with the playlist and saved with it.
 */
public enum PlaylistLoadMode {
	/**
	 * Saved by name and read back with valueOf, so a file naming any other mode fails to load.
	 */
	AUTOMATIC
}
