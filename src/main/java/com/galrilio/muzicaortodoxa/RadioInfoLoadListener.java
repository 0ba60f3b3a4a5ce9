/*
 * Turns stream metadata for one playlist item into the activity's track info fields and shows the
 * track info dialog, number 2. It first removes dialog 3 and drops the pending task reference, so
 * the track info dialog only appears once the result is in.
 */
package com.galrilio.muzicaortodoxa;

final class RadioInfoLoadListener implements MetadataListener
{
	final Radio91829 radio;
	final AudioItem item;

	RadioInfoLoadListener(Radio91829 owner, AudioItem queuedItem)
	{
		radio = owner;
		item = queuedItem;
	}

	/**
	 * Receive stream information for a playlist item and show the track info dialog.
	 */
	@Override
	public final void onStreamInfo(StreamMetadata metadata)
	{
		radio.removeDialog(3);
		radio.loadTask = null;
		// Identity test against the shared empty instance; in either case the dialog shows the
		// item title alone with no stream text.
		if (metadata == null || metadata == StreamMetadata.empty())
		{
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		else
		{
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				// With a song title of "Live set", the title becomes the item title, a blank line,
				// then "Live set".
				radio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				radio.trackInfoTitle = item.getTitle();
			}
			String status;
			if (metadata.getStreamStatus() != 0)
			{
				status = radio.getString(R.string.metadata_status_online);
			}
			else
			{
				status = radio.getString(R.string.metadata_status_offline);
			}
			String statusText = status;
			// The stream text has five lines: status, current and unique listeners, peak, maximum
			// and bitrate. They are joined by the platform line separator, with none after the
			// last.
			StringBuilder withStatus = new StringBuilder().append(statusText).append(lineSeparator);
			String currentListeners = radio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())});
			StringBuilder withCurrent = withStatus.append(currentListeners).append(lineSeparator);
			String peakListeners = radio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.getPeakListeners())});
			StringBuilder withPeak = withCurrent.append(peakListeners).append(lineSeparator);
			String maxListeners = radio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.getMaxListeners())});
			StringBuilder withMax = withPeak.append(maxListeners).append(lineSeparator);
			String bitrate = radio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.getBitrate())});
			radio.trackInfoShoutcast = withMax.append(bitrate).toString();
		}
		// Streams carry no tags, so earlier artist, album and year values are cleared, and the
		// dialog opens scrolled to the top.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
