/*
 * Downloads run one at a time on the IntentService worker thread. CANCEL is handled at once on the
 * main thread, and the two threads share the cancelled set. Each download streams into
 * "TO_PATH.part" and is renamed to TO_PATH only when complete, so the final name never holds a
 * partial file. Every broadcast carries FROM_URI and TO_PATH.
 */
package com.galrilio.muzicaortodoxa;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to the file TO_PATH, one download at a time, asking for ACCEPT_HEADER and
 * refusing the UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING when it starts, then DOWNLOADED
 * (with AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE). The CANCEL action stops the download
 * of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.galrilio.muzicaortodoxa.";

	/**
	 * Synchronized because the main thread adds to the set while the worker thread removes from
	 * it.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is never queued. It only marks the URI, which the worker checks before connecting
		// and after each read.
		if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
		// A download cancelled while still queued is reported as CANCELLED without opening any
		// connection.
		if (cancelled.remove(fromUri)) {
			send("CANCELLED", fromUri, toPath, null);
			return;
		}
		send("DOWNLOADING", fromUri, toPath, null);
		File target = new File(toPath);
		File partial = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			// Connecting or waiting for data longer than 15 seconds throws an IOException, which
			// ends as ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Any status other than 200 fails; for example, a 404 gives the download_failed
			// message with 404.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(getString(R.string.download_failed, connection.getResponseCode()));
			ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			String type = connection.getContentType();
			// Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
			// checked as "audio/mpeg".
			if (refused != null && type != null && refused.contains(type.split(";")[0].trim()))
				throw new IOException(getString(R.string.download_refused, type));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked between 8 KB reads, so a cancel takes effect after the current read
					// returns; the partial file is removed.
					if (cancelled.remove(fromUri)) {
						out.close();
						partial.delete();
						send("CANCELLED", fromUri, toPath, null);
						return;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			// TO_PATH appears only through this rename; if the rename fails, the partial file is
			// deleted as for any other error.
			if (!partial.renameTo(target))
				throw new IOException(getString(R.string.download_failed, 0));
			Intent done = broadcast("DOWNLOADED", fromUri, toPath);
			// AUTOPLAY is passed through unchanged from the request, defaulting to false, for the
			// receiver to act on.
			done.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
			sendBroadcast(done);
		} catch (IOException e) {
			// The partial file is removed on any I/O failure, so a retry starts from an empty
			// file.
			partial.delete();
			send("ERROR", fromUri, toPath, e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void send(String name, String fromUri, String toPath, String errorMessage) {
		Intent intent = broadcast(name, fromUri, toPath);
		if (errorMessage != null)
			intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	private Intent broadcast(String name, String fromUri, String toPath) {
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PREFIX + "extra.FROM_URI", fromUri);
		intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
		return intent;
	}
}
