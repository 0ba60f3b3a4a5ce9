package com.galrilio.muzicaortodoxa;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, the order and repeat modes it is played in,
 * and the player state it was last seen in. Built by PlaylistExpander and saved by PlaylistFile.
 */
public class Playlist {

	/**
	 * One generator is shared by every playlist for shuffle picks.
	 */
	private static final Random random = new Random();

	/**
	 * Text fields start as empty strings, so id.equals works on a new playlist.
	 */
	String id = "";
	String name = "";
	String description = "";
	String author = "";
	String type = "";
	String owner = "";
	long createdDate;
	PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayerState playerState = PlayerState.Stopped;
	final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track.
	 */
	int currentIndex = -1;

	/**
	 * True when one of the station's track files is a playlist of its own (.pls or .m3u) that
	 * must be fetched and expanded in the background.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources res = context.getResources();
		String[] files = res.getStringArray(filesResId);
		String[] types = res.getStringArray(trackTypesResId);
		// A file with no matching entry in the types array is not checked.
		for (int i = 0; i < files.length; i++)
			if (i < types.length && PlaylistExpander.isPlaylistFile(files[i]))
				return true;
		return false;
	}

	/** Nothing is cached between comparisons, so there is nothing to prepare. */
	public static void prepareComparison() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public String getType() {
		return type;
	}

	/** The assets folder of the playlist: the part of its name before the first slash. */
	public String getFolder() {
		int slash = name.indexOf('/');
		// A slash at position 0 gives no folder. For example, "psalms/vespers" gives "psalms",
		// while "/x" and "x" give "".
		return slash > 0 ? name.substring(0, slash) : "";
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).getUri().equals(uri))
				return i;
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		// -1 never counts as current, even when no track is current.
		return index != -1 && index == currentIndex;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode != null ? mode : PlaylistMode.SEQUENTIAL;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode != null ? mode : RepeatMode.OFF;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState state) {
		playerState = state != null ? state : PlayerState.Stopped;
	}

	/** The same playlist: the same ID, whatever its tracks or state. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** The same playlist built from the same tracks. */
	public boolean hasSameSource(Playlist other) {
		// Order counts: the same tracks in another order are a different source.
		if (!isSamePlaylist(other) || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		return true;
	}

	/** The same tracks with the same current track. */
	public boolean matches(Playlist other) {
		// Identical tracks with different current tracks do not match.
		return other == this || (hasSameSource(other) && other.currentIndex == currentIndex);
	}

	/**
	 * Moves to the next track. A track that ended is played again in ONE_TRACK; SHUFFLE picks
	 * another track at random; past the last track ALL_TRACKS starts again and OFF stops. Returns
	 * false when there is no next track.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		// ONE_TRACK replays only a track that finished on its own; a manual skip still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
				&& currentIndex != -1)
			return true;
		// Shuffle never runs out, whatever the repeat mode. A single track falls through to the
		// sequential rules.
		if (playlistMode == PlaylistMode.SHUFFLE && items.size() > 1) {
			// With a current track, one of the other size-1 positions is drawn, and draws at or
			// past the current one shift up by one, so the same track never comes twice. For
			// example, size 4 with current 1 maps draws 0, 1, 2 to 0, 2, 3.
			int next = random.nextInt(currentIndex == -1 ? items.size() : items.size() - 1);
			currentIndex = currentIndex != -1 && next >= currentIndex ? next + 1 : next;
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		// A manual skip past the last track wraps even with repeat off; only a completed last
		// track stops.
		if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
			currentIndex = 0;
			return true;
		}
		// currentIndex stays on the last track.
		return false;
	}

	/** Moves to the previous track, from the first to the last. */
	public void previous() {
		if (items.isEmpty())
			return;
		// From the first track, or from no track (-1), this goes to the last.
		currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
	}
}
