package com.galrilio.muzicaortodoxa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is played from, its title, description and kind, and the tags
 * read from it once it plays.
 */
public class AudioItem implements Parcelable {

	/**
	 * Compared by identity in isSameAs, so only this instance counts as no track.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.STREAM);

	private final String uri;
	private final String title;
	private final String description;
	private final PlayerType trackType;
	private String artist = "";
	private String album = "";
	private String year = "";

	public AudioItem(String uri, String title, String description, PlayerType trackType) {
		// Nulls become "" and a missing type STREAM, so the getters never return null.
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.trackType = trackType != null ? trackType : PlayerType.STREAM;
	}

	/** The item that stands for no track; it matches no other item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are null or both play the same URI. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		// a == b makes isSame(empty(), empty()) true, though isSameAs says false for the empty
		// item.
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		// The empty item never matches, not even another item whose URI is "".
		return other != null && this != EMPTY && other != EMPTY && uri.equals(other.uri);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public PlayerType getTrackType() {
		return trackType;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	/** Keeps the tags read from the track, so the now playing text can name them. */
	public void setTags(String artist, String album, String year) {
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	public boolean isAsset() {
		return trackType == PlayerType.ASSET;
	}

	/** Files on a server can be kept in the audio cache; streams and assets cannot. */
	public boolean isCacheable() {
		// Only FILE items served over http or https; a FILE with a local path is not cached.
		return trackType == PlayerType.FILE && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Whether shared text names the track's address: true for anything on a server. */
	public boolean isUriShared() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match createFromParcel exactly.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// The type travels by name; both sides need the same PlayerType constants.
		dest.writeString(trackType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow the write order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					PlayerType.valueOf(in.readString()));
			// Tags are not constructor arguments, so they are set afterwards.
			item.setTags(in.readString(), in.readString(), in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
