package com.galrilio.muzicaortodoxa;

/**
 * A stream server's status: whether the stream is up, its listeners now, distinct, at the peak
 * and at most, its bitrate in kbps and the song on air. parse reads the server's status line:
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class StreamMetadata {

	/**
	 * One shared instance: listeners compare results with empty() by reference, so every failure
	 * must return this object.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int streamStatus;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	public StreamMetadata(int currentListeners, int streamStatus, int peakListeners,
			int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The status of a server that could not be asked. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/** Reads a status line; anything that is not one gives empty(). */
	public static StreamMetadata parse(String line) {
		// The limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,A, B" gives 5
		// listeners and the title "A, B".
		String[] fields = line.trim().split(",", 7);
		// The title may be missing, but fewer than six fields is not a status line.
		if (fields.length < 6)
			return EMPTY;
		try {
			int[] numbers = new int[6];
			for (int i = 0; i < 6; i++)
				numbers[i] = Integer.parseInt(fields[i].trim());
			return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
					numbers[5], fields.length > 6 ? fields[6] : "");
		} catch (NumberFormatException e) {
			return EMPTY;
		}
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	/** 1 while the stream is on air, 0 otherwise. */
	public int getStreamStatus() {
		return streamStatus;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getBitrate() {
		return bitrate;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
