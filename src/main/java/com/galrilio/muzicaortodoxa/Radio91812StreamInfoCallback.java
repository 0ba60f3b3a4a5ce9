/*
 * Turns stream metadata for an item into the text of dialog 2. It removes dialog 3, clears the
 * load task and pending item, and builds the title and a status block from the metadata. It then
 * blanks artist, album and year, resets the scroll offset and shows the dialog.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91812StreamInfoCallback implements MetadataListener {
    Radio91812StreamInfoCallback(Radio91812 activity, AudioItem audioitem) {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata streammetadata) {
        radio.removeDialog(3);
        radio.soundLoadTask = null;
        // Metadata counts as missing when it is null or the same reference that
        // StreamMetadata.empty() returns; then only the item's title is shown and
        // trackInfoShoutcast is empty.
        if (streammetadata != null && streammetadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is appended after two line separators. For example, an item
            // titled "Radio" playing "Hymn" gives "Radio", a blank line, then "Hymn".
            if (streammetadata.getSongTitle().length() > 0)
                radio.trackInfoTitle = (new StringBuilder(String.valueOf(item.getTitle()))).append(newline).append(newline).append(streammetadata.getSongTitle()).toString();
            else
                radio.trackInfoTitle = item.getTitle();
            String status;
            // Any nonzero stream status is reported as online, and zero as offline.
            if (streammetadata.getStreamStatus() != 0)
                status = radio.getString(R.string.metadata_status_online);
            else
                status = radio.getString(R.string.metadata_status_offline);
            // The status block has five lines: status, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate. Each line is formatted from a string
            // resource.
            radio.trackInfoShoutcast = (new StringBuilder(String.valueOf(status))).append(newline).append(radio.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(newline).append(radio.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(newline).append(radio.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(newline).append(radio.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }

    final Radio91812 radio;
    final AudioItem item;
}
