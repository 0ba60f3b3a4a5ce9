/*
 * Runs when a stream status lookup ends. It closes dialog 3 and clears the activity's task
 * references, then writes every trackInfo field of the activity. Only after that does it open
 * dialog 2, which shows those fields.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Builds Radio91851's track info dialog for a stream from its server's status: whether it is on
 * air, its listeners and bitrate, and the song playing.
 */
final class LoadListener implements MetadataListener {
    LoadListener(Radio91851 activity, AudioItem audioitem) {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata streammetadata) {
        radio.removeDialog(3);
        radio.infoTask = null;
        // A server that could not be asked leaves only the item's title.
        if (streammetadata != null && streammetadata != StreamMetadata.empty()) {
            // The song is set below the item title after a blank line, as in "Title", empty line,
            // "Song". With no song title, only the item title is shown.
            String newline = System.getProperty("line.separator");
            if (streammetadata.getSongTitle().length() > 0)
                radio.trackInfoTitle = item.getTitle() + newline + newline + streammetadata.getSongTitle();
            else
                radio.trackInfoTitle = item.getTitle();
            // Any nonzero stream status counts as online; zero counts as offline.
            String status = radio.getString(streammetadata.getStreamStatus() != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // Builds five lines: status, current with unique listeners, peak, maximum and bitrate.
            radio.trackInfoShoutcast = status
                    + newline + radio.getString(R.string.metadata_current_listeners,
                            streammetadata.getCurrentListeners(), streammetadata.getUniqueListeners())
                    + newline + radio.getString(R.string.metadata_peak_listeners, streammetadata.getPeakListeners())
                    + newline + radio.getString(R.string.metadata_max_listeners, streammetadata.getMaxListeners())
                    + newline + radio.getString(R.string.metadata_bitrate, streammetadata.getBitrate());
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        // Stream status has no artist, album or year. These fields are emptied so no earlier
        // dialog's values stay.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        // The dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.gettingTrackInfo = null;
        // Comes last, once every field the dialog shows has been set.
        radio.showDialog(2);
    }

    final Radio91851 radio;
    final AudioItem item;
}
