package com.galrilio.muzicaortodoxa;

/**
 * Told the tags of a track file once AssetLoadTask or FileInfoTask has read them; null when they
 * could not be read.
 */
public interface TrackInfoListener {
	/**
	 * Receives null when the tags could not be read, so check before use.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
