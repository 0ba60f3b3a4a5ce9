package com.galrilio.muzicaortodoxa;

/**
 * Builds the track info text for a stream from received metadata and shows dialog 2.
 */
final class RadioMetadataCallback implements MetadataListener {
	final Radio91831 radio;
	final AudioItem item;

	RadioMetadataCallback(Radio91831 r, AudioItem audio) {
		radio = r;
		item = audio;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata metadata) {
		radio.removeDialog(3);
		Radio91831.stopTrackInfoLoad(radio);
		// Missing or empty metadata falls back to the plain item title with no stream details.
		if (metadata == null || metadata == StreamMetadata.empty()) {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		} else {
			String newLine = System.getProperty("line.separator");
			// The stream title follows the item title after a blank line, e.g. "Station\n\nSong";
			// an empty stream title is left out.
			if (metadata.getStreamTitle().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + newLine + newLine
						+ metadata.getStreamTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			StringBuilder trackInfoShoutcast = new StringBuilder();
			// Nonzero online status reads as online; any 0 reads as offline.
			StringBuilder append = trackInfoShoutcast.append(
					metadata.getOnlineStatus() != 0 ? radio
							.getString(R.string.metadata_status_online) : radio
							.getString(R.string.metadata_status_offline))
					.append(newLine).append(
							radio.getString(R.string.metadata_current_listeners,
									Integer.valueOf(metadata
											.getCurrentListeners()), Integer
											.valueOf(metadata
													.getTotalListeners())));
			// Each line is one formatted resource string: status, current and total listeners,
			// peak, max and bitrate, in that order.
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
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoSubtitle = item.getSubtitle();
		Radio91831.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio91831.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
