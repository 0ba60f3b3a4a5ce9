/*
 * Turns stream metadata for one audio item into the text fields of the activity's track-info
 * dialog. It first closes dialog 3 and clears the pending task. It then fills the title, the
 * stream status lines and the description, and blanks the tag fields. Finally it resets the scroll
 * position and the pending item, marks the info as showing and opens dialog 2. Because the fields
 * are set before showDialog, the dialog reads the new values.
 */
package com.galrilio.muzicaortodoxa;

final class MetadataListener2
        implements MetadataListener {

    final Radio91841 radio;
    final AudioItem item;

    MetadataListener2(Radio91841 activity, AudioItem currentItem) {
        radio = activity;
        item = currentItem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
        radio.removeDialog(3);
        Radio91841.clearTrackInfoTask(radio);

        // A null or empty() result falls back to the item's own title, with no stream section.
        if (metadata == null
                || metadata == StreamMetadata.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");

            // A non-empty song title follows the item title after a blank line: for "Station" and
            // "Song", the title is Station, an empty line, then Song.
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + newline + newline
                        + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }

            StringBuilder sb = new StringBuilder();

            // Any non-zero stream status is shown as online, and only 0 is shown as offline.
            if (metadata.getStreamStatus() != 0) {
                sb.append(radio.getString(R.string.metadata_status_online));
            } else {
                sb.append(radio.getString(R.string.metadata_status_offline));
            }

            // Each statistic goes on its own line through a format string; the current-listeners
            // string takes two arguments, current and unique.
            sb.append(newline).append(radio.getString(
                    R.string.metadata_current_listeners,
                    new Object[]{
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners())}));

            sb.append(newline).append(radio.getString(
                    R.string.metadata_peak_listeners,
                    new Object[]{Integer.valueOf(metadata.getPeakListeners())}));

            sb.append(newline).append(radio.getString(
                    R.string.metadata_max_listeners,
                    new Object[]{Integer.valueOf(metadata.getMaxListeners())}));

            sb.append(newline).append(radio.getString(
                    R.string.metadata_bitrate,
                    new Object[]{Integer.valueOf(metadata.getBitrate())}));

            radio.trackInfoShoutcast = sb.toString();
        }

        // Artist, album and year are blanked so that values from an earlier lookup do not stay in
        // the shared fields.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();

        Radio91841.resetScrollY(radio);
        radio.showingTrackInfo = true;
        Radio91841.clearTrackInfoItem(radio);

        // Opened last, after every field it displays has been set.
        radio.showDialog(2);
    }
}
