package com.galrilio.muzicaortodoxa;

/**
 * Told a stream's status once StreamInfoTask has asked its server; StreamMetadata.empty() when
 * the server could not be reached.
 */
public interface MetadataListener {
	/**
	 * Called with null or StreamMetadata.empty() for a server that gave no answer; LoadListener
	 * handles both the same way.
	 */
	void onStreamInfo(StreamMetadata metadata);
}
