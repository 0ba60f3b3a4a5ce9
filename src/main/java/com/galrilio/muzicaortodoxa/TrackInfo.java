package com.galrilio.muzicaortodoxa;

/**
 * Tags read from a track file: title, artist, album and year, each empty when the file has none.
 */
public class TrackInfo {

	private final String title;
	private final String artist;
	private final String album;
	private final String year;

	/**
	 * Each null becomes "", so the getters never return null and readTags can add up their
	 * lengths.
	 */
	public TrackInfo(String title, String artist, String album, String year) {
		this.title = title != null ? title : "";
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	public String getTitle() {
		return title;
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
}
