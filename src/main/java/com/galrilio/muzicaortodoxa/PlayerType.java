package com.galrilio.muzicaortodoxa;

/**
 * Kind of a track, named in the stations' track type arrays: a live stream, a file on a server
 * or in the device's storage, or a file packaged in the app's assets. DEFAULT_PLAY_MODE holds one
 * of these names.
 */
public enum PlayerType {
	/**
	 * Saved by name in PlaylistFile. A blank or unknown name in a track type array becomes STREAM.
	 */
	STREAM, FILE, ASSET;

	/** A live stream has no end and no file to keep. */
	public boolean isStream() {
		return this == STREAM;
	}

	/** An asset is played from the app itself. */
	public boolean isLocal() {
		return this == ASSET;
	}
}
