/*
 * Takes stream metadata for one item and fills the activity's track info fields with it, then
 * swaps the loading dialog for dialog 2. With usable metadata the title gets the song title added
 * and a status block is built from the listener counts and bitrate; otherwise only the item's
 * title and description are used.
 */
package com.galrilio.muzicaortodoxa;

final class MetadataCallback4 implements MetadataListener {
    final Radio91828 radio;
    final AudioItem item;

    MetadataCallback4(Radio91828 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
        // Remove the loading dialog now that we have the data to show
        radio.removeDialog(3);
        // Clearing the task reference here makes a later cancel of the loading dialog do nothing.
        radio.loadTask = null;

        // Fill in the title and the stream status text
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // We've got a valid response
            String lineSep = System.getProperty("line.separator");
            // For example, song title "Song" on item "Station" gives "Station", a blank line, then
            // "Song"; an empty song title leaves just "Station".
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + lineSep + lineSep + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            StringBuilder sb = new StringBuilder();
            // Any nonzero stream status counts as online, and only zero gives the offline text.
            if (metadata.getStreamStatus() != 0) {
                sb.append(radio.getString(R.string.metadata_status_online));
            } else {
                sb.append(radio.getString(R.string.metadata_status_offline));
            }
            sb.append(lineSep);
            // Each line is filled from a format string, with current and unique listener counts
            // taking two arguments and the rest one each.
            sb.append(radio.getString(
                    R.string.metadata_current_listeners, 
                    metadata.getCurrentListeners(), 
                    metadata.getUniqueListeners()));
            sb.append(lineSep);
            sb.append(radio.getString(
                    R.string.metadata_peak_listeners, 
                    metadata.getPeakListeners()));
            sb.append(lineSep);
            sb.append(radio.getString(
                    R.string.metadata_max_listeners, 
                    metadata.getMaxListeners()));
            sb.append(lineSep);
            sb.append(radio.getString(R.string.metadata_bitrate, metadata.getBitrate()));
            radio.trackInfoShoutcast = sb.toString();
        } else {
            radio.trackInfoTitle = item.getTitle();
            // An empty string stands in for the status block when no metadata came back.
            radio.trackInfoShoutcast = "";
        }

        // Artist, album and year are never filled for a stream, so text from an earlier track does
        // not show.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();

        // Now show the dialog with the data
        radio.trackInfoScrollY = 0;
        // The flag and the zeroed scroll position are set before showDialog so the dialog opens
        // for this item at its top.
        radio.showingTrackInfo = true;

        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
