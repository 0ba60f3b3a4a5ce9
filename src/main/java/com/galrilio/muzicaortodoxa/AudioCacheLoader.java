/*
 * Runs on the IntentService worker thread. It reads the whole file named in the intent into
 * memory, turns it into an AudioCacheMap and reports the outcome in a single broadcast that always
 * carries the file name back, so a receiver can match the answer to its request.
 */
package com.galrilio.muzicaortodoxa;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache map from its JSON file (FILENAME) and broadcasts LOADED with the map
 * (AUDIO_CACHE); a cache never saved loads empty. A file that cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String PREFIX = "com.galrilio.muzicaortodoxa.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		Intent broadcast;
		try {
			AudioCacheMap map;
			try {
				// openFileInput looks only in the app's private files folder, which is where
				// AudioCacheSaver writes under the same name.
				FileInputStream in = openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) != -1)
						bytes.write(buffer, 0, count);
				} finally {
					in.close();
				}
				// Decoded as UTF-8, the encoding AudioCacheSaver writes. A malformed entry or an
				// unknown state name throws JSONException or IllegalArgumentException, and both
				// become ERROR below.
				map = AudioCacheMap.fromJson(new JSONArray(bytes.toString("UTF-8")));
			} catch (FileNotFoundException e) {
				// A missing file counts as success with an empty map, not as an error.
				map = new AudioCacheMap();
			}
			broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra(PREFIX + "extra.AUDIO_CACHE", map);
		} catch (IOException e) {
			broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast.ERROR");
		} catch (JSONException e) {
			broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast.ERROR");
		} catch (IllegalArgumentException e) {
			broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
