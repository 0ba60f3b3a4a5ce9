package com.galrilio.muzicaortodoxa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's server for its status page, 7.html beside the stream's address, and hands what
 * it says to the listener; StreamMetadata.empty() when the server cannot be reached.
 */
public class StreamInfoTask extends TrackInfoTask {

	private final MetadataListener listener;

	public StreamInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		HttpURLConnection connection = null;
		try {
			// Resolved relative to the stream address, so 7.html replaces whatever follows its
			// last slash; params[0] must be that address as a string.
			URL status = new URL(new URL((String) params[0]), "7.html");
			connection = (HttpURLConnection) status.openConnection();
			// Both limits are 10 s, so an unreachable server ends in empty() rather than holding
			// the task.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Stream servers answer their status page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any answer other than 200 counts as no status.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return StreamMetadata.empty();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1)
				page.write(buffer, 0, count);
			in.close();
			// The lower-case copy only finds the tags, and the line is cut from the original text;
			// body + 6 skips the six characters of "<body>".
			String text = page.toString("UTF-8");
			String lower = text.toLowerCase();
			int body = lower.indexOf("<body>");
			int end = lower.indexOf("</body>");
			// A missing </body> gives -1, which is less than body, so a page lacking either tag
			// gives empty().
			if (body < 0 || end < body)
				return StreamMetadata.empty();
			return StreamMetadata.parse(text.substring(body + 6, end));
		} catch (IOException e) {
			return StreamMetadata.empty();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onStreamInfo((StreamMetadata) result);
	}
}
