/*
 * Receives stream metadata for a Radio91850 and shows dialog 2 with it. The current song is
 * appended to the title, and trackInfoShoutcast gets a status block of online state, listener
 * counts and bitrate. With no metadata only the item's title is used and the block stays empty. In
 * every case the pending task and item are cleared and the scroll offset is reset.
 */
package com.galrilio.muzicaortodoxa;

final class ShoutcastInfoCallback implements MetadataListener {

    final Radio91850 activity;
    final AudioItem item;

    ShoutcastInfoCallback(Radio91850 radio, AudioItem audioItem) {
        super();
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
        String lineSeparator = System.getProperty("line.separator");
        activity.removeDialog(3);
        activity.trackInfoTask = null;

        // Both null and the shared empty instance count as no metadata; the second check compares
        // by reference.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            // The song title goes two line breaks below the item title, leaving one blank line
            // between them; an empty song title adds nothing.
            if (metadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            StringBuilder sb = new StringBuilder();
            // Any nonzero status is shown as online and only 0 as offline.
            if (metadata.getStreamStatus() != 0) {
                sb.append(activity.getString(R.string.metadata_status_online));
            } else {
                sb.append(activity.getString(R.string.metadata_status_offline));
            }
            sb.append(lineSeparator);
            // The current and unique listener counts go into one formatted string resource.
            sb.append(activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata
                    .getUniqueListeners()));
            sb.append(lineSeparator);
            sb.append(activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()));
            sb.append(lineSeparator);
            sb.append(activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()));
            sb.append(lineSeparator);
            sb.append(activity.getString(R.string.metadata_bitrate, metadata.getBitrate()));
            activity.trackInfoShoutcast = sb.toString();
        }

        // Artist, album and year always stay blank for streams.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
