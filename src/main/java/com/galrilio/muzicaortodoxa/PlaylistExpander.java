package com.galrilio.muzicaortodoxa;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a playlist from a station's track arrays. Added as resources, the tracks are taken as
 * they are; added as tracks to expand, a track file that is itself a playlist (.pls or .m3u) is
 * fetched and replaced by the tracks it lists. Expanding reads the network, so it runs in the
 * playlist manager, which can cancel it.
 */
public class PlaylistExpander {

	private final Playlist playlist = new Playlist();
	private final List<String[]> tracks = new ArrayList<String[]>();
	private boolean expand;
	/**
	 * volatile because cancel() comes from another thread while build() runs; build reads it
	 * between tracks.
	 */
	volatile TaskState state = TaskState.PENDING;

	/**
	 * ID and name stay empty until setName.
	 */
	public PlaylistExpander(Context context) {
	}

	public PlaylistExpander(String id, String name) {
		playlist.id = id != null ? id : "";
		playlist.name = name != null ? name : "";
	}

	static boolean isPlaylistFile(String file) {
		String path = file.toLowerCase(Locale.US);
		// The query string is cut before the extension test, and case is ignored. For example,
		// "list.M3U?x=1" counts.
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		return path.endsWith(".pls") || path.endsWith(".m3u");
	}

	public PlaylistExpander setName(String name) {
		playlist.name = name;
		// The name stands in as the ID only when no ID was given.
		if (playlist.id.length() == 0)
			playlist.id = name;
		return this;
	}

	public PlaylistExpander setDescription(String description) {
		playlist.description = description;
		return this;
	}

	public PlaylistExpander setAuthor(String author) {
		playlist.author = author;
		return this;
	}

	public PlaylistExpander setCreatedDate(long createdDate) {
		playlist.createdDate = createdDate;
		return this;
	}

	public PlaylistExpander setType(String type) {
		playlist.type = type;
		return this;
	}

	public PlaylistExpander setOwner(String owner) {
		playlist.owner = owner;
		return this;
	}

	public PlaylistExpander setLoadMode(PlaylistLoadMode loadMode) {
		playlist.loadMode = loadMode;
		return this;
	}

	public PlaylistExpander setPlaylistMode(PlaylistMode mode) {
		playlist.setPlaylistMode(mode);
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode mode) {
		playlist.setRepeatMode(mode);
		return this;
	}

	/** Takes the tracks from the four arrays as they are. */
	public PlaylistExpander setResources(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		Resources res = context.getResources();
		addAll(res.getStringArray(filesResId), res.getStringArray(titlesResId),
				res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		return this;
	}

	/** Takes the tracks from the four arrays, expanding the ones that are playlists. */
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
			String[] trackTypes) {
		// The flag covers all tracks, including those added through setResources, once any are
		// added this way.
		expand = true;
		addAll(files, titles, descriptions, trackTypes);
		return this;
	}

	private void addAll(String[] files, String[] titles, String[] descriptions, String[] types) {
		// files sets the track count. A missing title, description or type becomes an empty
		// string, and an empty type means STREAM.
		for (int i = 0; i < files.length; i++)
			tracks.add(new String[] { files[i], at(titles, i), at(descriptions, i), at(types, i) });
	}

	private static String at(String[] values, int i) {
		return i < values.length ? values[i] : "";
	}

	private static PlayerType typeOf(String name) {
		try {
			// Case and surrounding spaces are ignored.
			return PlayerType.valueOf(name.trim().toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}

	/** Returns the playlist, or null when cancelled. */
	public Playlist build() {
		if (state == TaskState.CANCELLED)
			return null;
		state = TaskState.RUNNING;
		for (String[] track : tracks) {
			// Checked between tracks only, so a fetch already started is not interrupted.
			if (state == TaskState.CANCELLED)
				return null;
			PlayerType type = typeOf(track[3]);
			List<String> uris = null;
			if (expand && isPlaylistFile(track[0]))
				uris = fetchEntries(track[0]);
			// A failed or empty fetch keeps the playlist file itself as one track.
			if (uris == null || uris.isEmpty()) {
				playlist.items.add(new AudioItem(track[0], track[1], track[2], type));
			} else {
				for (int n = 0; n < uris.size(); n++) {
					// Several entries get numbered titles, such as "Radio (1)" and "Radio (2)"; a
					// single entry keeps the plain title. All entries share the track's
					// description and type.
					String title = uris.size() > 1 ? track[1] + " (" + (n + 1) + ")" : track[1];
					playlist.items.add(new AudioItem(uris.get(n), title, track[2], type));
				}
			}
		}
		// A cancel during the last track still discards the result.
		if (state == TaskState.CANCELLED)
			return null;
		state = TaskState.FINISHED;
		return playlist;
	}

	/**
	 * The addresses a .pls ("FileN=" lines) or .m3u (lines that are not comments) lists, or null
	 * when it cannot be read; the track is then kept as it is.
	 */
	private static List<String> fetchEntries(String address) {
		List<String> uris = new ArrayList<String>();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			// Up to 10 seconds to connect and up to 10 seconds for each read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status but 200 counts as unreadable.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Lower-cased only for the test, so the address keeps its case; "File1=a.mp3"
				// gives "a.mp3". Any other line counts as an address unless it is blank, a #
				// comment, a [section] header or a key=value line such as NumberOfEntries=2 or
				// Title1=x.
				if (line.toLowerCase(Locale.US).matches("file\\d+=.*"))
					uris.add(line.substring(line.indexOf('=') + 1).trim());
				else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
						&& !line.matches("[A-Za-z]+\\d*=.*"))
					uris.add(line);
			}
			reader.close();
			return uris;
		} catch (IOException e) {
			// Null rather than an empty list, although build treats both alike.
			return null;
		} finally {
			// Disconnects whether or not the read succeeded.
			if (connection != null)
				connection.disconnect();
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

	public void cancel() {
		// Seen by build before its next track. A build that has already returned keeps its result,
		// but state then reads CANCELLED.
		state = TaskState.CANCELLED;
	}
}
