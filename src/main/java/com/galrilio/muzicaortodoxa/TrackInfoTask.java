package com.galrilio.muzicaortodoxa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background fetch of a track's information that the station keeps so it can cancel it.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

	/** The tags of the source the retriever was given, or null when it has none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		// extractMetadata gives null for a missing key; TrackInfo stores each such key as "".
		TrackInfo info = new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		// Null only when all four tags are empty; a single tag, such as a year alone, keeps the
		// result.
		return info.getTitle().length() + info.getArtist().length() + info.getAlbum().length()
				+ info.getYear().length() > 0 ? info : null;
	}
}
