package com.galrilio.muzicaortodoxa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file in the background and tells the callback whether it is gone.
 */
final class FileCheckTask extends AsyncTask<String, Void, Boolean> {

	private final CacheCheckCallback callback;

	FileCheckTask(CacheCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file already gone counts as deleted: true means nothing is left at the path.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the main thread.
		callback.onChecked(deleted);
	}
}
