package com.galrilio.muzicaortodoxa;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is handed (AUDIO_CACHE) to a JSON file (FILENAME) in the app's
 * files folder, then broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	private static final String PREFIX = "com.galrilio.muzicaortodoxa.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		// The map arrives through the intent's extras, not shared with the sender.
		AudioCacheMap map = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			// MODE_PRIVATE replaces any earlier file whole, in the app's private files folder.
			FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try {
				// UTF-8, the encoding AudioCacheLoader reads with.
				out.write(map.toJson().toString().getBytes("UTF-8"));
			} finally {
				// Closed even when writing fails.
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
		} catch (JSONException e) {
			result = "ERROR";
		}
		// result names the broadcast: SAVED, or ERROR after either failure.
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
