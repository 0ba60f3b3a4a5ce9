/*
 * Handles stream metadata for one AudioItem on Radio91821. It closes dialog 3, fills the
 * activity's track-info fields, then opens dialog 2. With metadata, the song title is appended to
 * the item title, and trackInfoShoutcast gets a multi-line block of status, listener counts and
 * bitrate. Without metadata, the title is the item's own and the block is empty. Artist, album and
 * year are always blank.
 */
package com.galrilio.muzicaortodoxa;

final class MetadataCallback22
    implements MetadataListener
{
    final Radio91821 activity;
    /**
     * The item whose info was requested; its title and description feed the dialog.
     */
    final AudioItem item;

    MetadataCallback22(Radio91821 radio91821, AudioItem audioitem)
    {
        activity = radio91821;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata streammetadata)
    {
        activity.removeDialog(3);
        // Clearing the task marks the lookup as done, so the cancel listener for dialog 3 no
        // longer acts on it.
        activity.trackInfoTask = null;
        // The empty sentinel is compared by identity, so only that instance counts as no data.
        if(streammetadata != null && streammetadata != com.galrilio.muzicaortodoxa.StreamMetadata.empty())
        {
            String s1 = System.getProperty("line.separator");
            // Example: item title Radio with song Hymn gives Radio, a blank line, then Hymn; an
            // empty song title leaves just Radio.
            if(streammetadata.getSongTitle().length() > 0)
                activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s1).append(s1).append(streammetadata.getSongTitle()).toString();
            else
                activity.trackInfoTitle = item.getTitle();
            String s = "";
            switch(streammetadata.getStreamStatus())
            {
            // Status 0 reads offline; every other value reads online.
            case 0:
                s = activity.getString(com.galrilio.muzicaortodoxa.R.string.metadata_status_offline);
                break;

            default:
                s = activity.getString(com.galrilio.muzicaortodoxa.R.string.metadata_status_online);
                break;
            }
            // The block holds the status, then listener counts, peak, max and bitrate, each on its
            // own line, joined with the platform line separator.
            StringBuilder stringbuilder = (new StringBuilder()).append(s).append(s1).append(activity.getString(com.galrilio.muzicaortodoxa.R.string.metadata_current_listeners, new Object[] {
    Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
}));
            activity.trackInfoShoutcast = (new StringBuilder()).append((new StringBuilder()).append((new StringBuilder()).append(stringbuilder.append(s1).toString()).append(activity.getString(com.galrilio.muzicaortodoxa.R.string.metadata_peak_listeners, new Object[] {
    Integer.valueOf(streammetadata.getPeakListeners())
})).toString()).append(s1).toString()).append(activity.getString(com.galrilio.muzicaortodoxa.R.string.metadata_max_listeners, new Object[] {
    Integer.valueOf(streammetadata.getMaxListeners())
})).append(s1).append(activity.getString(com.galrilio.muzicaortodoxa.R.string.metadata_bitrate, new Object[] {
    Integer.valueOf(streammetadata.getBitrate())
})).toString();
        } else
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        // Reset so the dialog's scroll starts at the top.
        activity.trackInfoScrollY = 0;
        // The flag stays true until a dialog listener resets it; the request item is released now
        // that it has been answered.
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
