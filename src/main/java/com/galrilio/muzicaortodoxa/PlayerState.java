package com.galrilio.muzicaortodoxa;

/**
 * States of the audio service's player, broadcast by name in STATE_CHANGED.
 */
public enum PlayerState {
	/**
	 * PlaylistFile saves these by name and reads them back with valueOf, so renaming one stops
	 * older files from loading.
	 */
	Stopped, Preparing, Playing, Paused
}
