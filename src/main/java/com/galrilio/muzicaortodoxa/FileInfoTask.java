package com.galrilio.muzicaortodoxa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file, on a server or in the device's storage, and hands them to the
 * listener.
 */
public class FileInfoTask extends TrackInfoTask {

	private final TrackInfoListener listener;

	public FileInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		String uri = (String) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network addresses use the overload that takes request headers; the empty map adds
			// none. Anything else is opened as a local path.
			if (uri.startsWith("http://") || uri.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A file the retriever cannot open or read, or any other runtime failure, gives the
			// listener null.
			return null;
		} finally {
			try {
				// Runs on every path, including the null return.
				retriever.release();
			} catch (IOException e) {
				// Nothing more to release
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfo((TrackInfo) result);
	}
}
