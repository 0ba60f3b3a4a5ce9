/*
 * Stores a playlist's fields, tracks and current index as one JSON object, and reads them back.
 * load must come before readPlaylist, which works on the object load parsed. save needs the
 * playlist given to the constructor. state moves from PENDING to RUNNING to FINISHED, or to FAILED
 * on malformed JSON. It is volatile, so another thread can set CANCELLED and stop a load between
 * reads.
 */
package com.galrilio.muzicaortodoxa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A playlist saved as a JSON file in the app's files folder, with the time it was saved. load
 * reads the file and readPlaylist turns it back into a playlist; save writes one.
 */
public class PlaylistFile {

	/**
	 * Null when built with the no-argument constructor, which only suits load and readPlaylist.
	 */
	private final Playlist playlist;
	/**
	 * Set by a completed load; while it is null, readPlaylist returns null.
	 */
	private JSONObject json;
	/** When the file was saved, in milliseconds since the epoch. */
	public long timestamp;
	public volatile TaskState state = TaskState.PENDING;

	public PlaylistFile() {
		this(null);
	}

	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	public void load(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		InputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// Cancellation is checked before each 4096-byte read, so a load stops within one
			// buffer of being cancelled.
			while (state != TaskState.CANCELLED && (count = in.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
			// A cancelled load returns without an exception, leaving state CANCELLED and json
			// unchanged.
			if (state == TaskState.CANCELLED)
				return;
			// The whole file is decoded at once as UTF-8, the encoding save writes.
			json = new JSONObject(bytes.toString("UTF-8"));
			// timestamp is required; a file without it throws JSONException and ends as FAILED.
			timestamp = json.getLong("timestamp");
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Not a playlist file: " + filename, e);
		} finally {
			in.close();
		}
	}

	/**
	 * id, name, loadMode, playlistMode, repeatMode, playerState and tracks are required, along
	 * with each track's uri and type. The other keys default to an empty string or 0. A missing
	 * key or an unknown enum name becomes an IOException.
	 */
	public Playlist readPlaylist(Context context) throws IOException {
		if (json == null)
			return null;
		try {
			Playlist result = new Playlist();
			result.id = json.getString("id");
			result.name = json.getString("name");
			result.description = json.optString("description");
			result.author = json.optString("author");
			result.type = json.optString("type");
			result.owner = json.optString("owner");
			result.createdDate = json.optLong("createdDate");
			result.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
			result.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
			result.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
			result.setPlayerState(PlayerState.valueOf(json.getString("playerState")));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				result.items.add(new AudioItem(track.getString("uri"), track.optString("title"),
						track.optString("description"), PlayerType.valueOf(track.getString("type"))));
			}
			// setCurrentIndex turns an out-of-range value into -1; for example, 5 in a three-track
			// list gives -1.
			result.setCurrentIndex(json.optInt("currentIndex", -1));
			return result;
		} catch (JSONException e) {
			throw new IOException("Not a playlist file", e);
		} catch (IllegalArgumentException e) {
			throw new IOException("Not a playlist file", e);
		}
	}

	/**
	 * Records the current time as timestamp, then writes the whole playlist as one JSON object.
	 * MODE_PRIVATE replaces any earlier file of that name.
	 */
	public void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		try {
			JSONObject out = new JSONObject();
			out.put("timestamp", System.currentTimeMillis());
			out.put("id", playlist.id);
			out.put("name", playlist.name);
			out.put("description", playlist.description);
			out.put("author", playlist.author);
			out.put("type", playlist.type);
			out.put("owner", playlist.owner);
			out.put("createdDate", playlist.createdDate);
			out.put("loadMode", playlist.loadMode.name());
			out.put("playlistMode", playlist.playlistMode.name());
			out.put("repeatMode", playlist.repeatMode.name());
			out.put("playerState", playlist.playerState.name());
			out.put("currentIndex", playlist.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.getUri());
				track.put("title", item.getTitle());
				track.put("description", item.getDescription());
				track.put("type", item.getTrackType().name());
				tracks.put(track);
			}
			out.put("tracks", tracks);
			// The file is opened only after the JSON is built, so a JSONException leaves an
			// existing file untouched.
			FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				file.write(out.toString().getBytes("UTF-8"));
			} finally {
				file.close();
			}
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Could not write " + filename, e);
		}
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean hasFailed() {
		return state == TaskState.FAILED;
	}
}
