/*
 * Builds the track-info text for a stream from its metadata and shows dialog 2. The title is the
 * item's title, followed by the song title after a blank line when one is present; the stream text
 * lists status, current and unique listeners, peak, maximum and bitrate, each on its own line.
 */
package com.galrilio.muzicaortodoxa;

final class RadioMetadataCallback implements MetadataListener {
	final Radio91831 radio;
	final AudioItem item;

	RadioMetadataCallback(Radio91831 r, AudioItem audio) {
		radio = r;
		item = audio;
	}

	@Override
	public final void onStreamInfo(StreamMetadata metadata) {
		radio.removeDialog(3);
		radio.audioLoadTask = null;
		// Null and the empty metadata instance both mean no stream data, so the plain title is
		// used and the stream text is blank.
		if (metadata == null || metadata == StreamMetadata.empty()) {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		} else {
			// Uses the platform line separator; two in a row leave a blank line between the item
			// title and the song title.
			String newLine = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + newLine + newLine
						+ metadata.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			StringBuilder trackInfoShoutcast = new StringBuilder();
			// A nonzero stream status shows as online and zero as offline; for 3 current and 2
			// unique listeners, the listener string is formatted with 3 and 2.
			StringBuilder append = trackInfoShoutcast.append(
					metadata.getStreamStatus() != 0 ? radio
							.getString(R.string.metadata_status_online) : radio
							.getString(R.string.metadata_status_offline))
					.append(newLine).append(
							radio.getString(R.string.metadata_current_listeners,
									Integer.valueOf(metadata
											.getCurrentListeners()), Integer
											.valueOf(metadata
													.getUniqueListeners())));
			radio.trackInfoShoutcast = append.append(newLine).append(
					radio.getString(R.string.metadata_peak_listeners, Integer
							.valueOf(metadata.getPeakListeners())))
			        .append(newLine)
					.append(radio.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(newLine).append(
							radio.getString(R.string.metadata_bitrate, Integer
									.valueOf(metadata.getBitrate()))).toString();
		}
		// Artist, album and year are always blank for streams, and the pending item is cleared
		// before showing dialog 2.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
	}
}
