package com.galrilio.muzicaortodoxa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packaged in the app's assets and hands them to the listener.
 */
public class AssetLoadTask extends TrackInfoTask {

	private final TrackInfoListener listener;

	public AssetLoadTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// params[0] must be an AssetFileDescriptor; this task closes it, so callers must not reuse
		// it.
		AssetFileDescriptor asset = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
					asset.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever and descriptor are released on every path, including failure.
			try {
				retriever.release();
				asset.close();
			} catch (IOException e) {
				// Nothing more to release
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the main thread; result may be null.
		listener.onTrackInfo((TrackInfo) result);
	}
}
