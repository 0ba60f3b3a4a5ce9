/*
 * Turns stream metadata for one audio item into the activity's track info fields, then closes
 * dialog 3 and opens dialog 2 to show them.
 */
package com.galrilio.muzicaortodoxa;

final class StreamInfoCallback2 implements MetadataListener {
	final Radio91847 activity;
	final AudioItem   item;

	StreamInfoCallback2(final Radio91847 theActivity, final AudioItem theItem) {
		activity = theActivity;
		item = theItem;
	}
	@Override
	public final void onStreamInfo(final StreamMetadata info) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// Null or empty metadata leaves just the item title and an empty stream block.
		if (info == null || info == StreamMetadata.empty()) {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		else {
			final String NEWLINE = System.getProperty("line.separator");
			// With a song title the result is the item title, a blank line, then the song title.
			if (info.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + NEWLINE + NEWLINE + info.getSongTitle();
			}
			else {
				activity.trackInfoTitle = item.getTitle();
			}
			final StringBuilder shoutcastInfo = new StringBuilder(150);
			// A non-zero stream status reads as online, zero as offline.
			final String streamStatus = info.getStreamStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline);
			final String listeners = activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners());
			final String peakListeners = activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners());
			final String maxListeners = activity.getString(R.string.metadata_max_listeners, info.getMaxListeners());
			final String bitrate = activity.getString(R.string.metadata_bitrate, info.getBitrate());
			// Status, listeners, peak, max and bitrate are joined by the platform line separator,
			// with none after the last.
			shoutcastInfo.append(streamStatus).append(NEWLINE);
			shoutcastInfo.append(listeners).append(NEWLINE);
			shoutcastInfo.append(peakListeners).append(NEWLINE);
			shoutcastInfo.append(maxListeners).append(NEWLINE);
			shoutcastInfo.append(bitrate);
			activity.trackInfoShoutcast = shoutcastInfo.toString();
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// All fields are set before showDialog so the dialog reads the finished values.
		activity.gettingTrackInfo = null;
		activity.showDialog(2);
	}
}
