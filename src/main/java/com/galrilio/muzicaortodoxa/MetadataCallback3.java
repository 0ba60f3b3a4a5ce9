/*
 * Handles stream metadata for one AudioItem on Radio91820. It closes dialog 3, fills the
 * activity's track-info fields, then opens dialog 2. When metadata arrives, the song title goes
 * under the item title after a blank line, and trackInfoShoutcast lists status, listeners, peak,
 * max and bitrate on separate lines. Otherwise the plain item title is used and the block is
 * empty. Artist, album and year are always cleared.
 */
package com.galrilio.muzicaortodoxa;

final class MetadataCallback3
    implements MetadataListener
{
    final Radio91820 activity;
    /**
     * The item the request was made for, giving the dialog its title and description.
     */
    final AudioItem item;

    MetadataCallback3(Radio91820 radio91820, AudioItem audioitem)
    {
        activity = radio91820;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata streammetadata)
    {
        activity.removeDialog(3);
        // Clearing the task lets the cancel listener for dialog 3 see that nothing is running.
        activity.trackInfoTask = null;
        // Only the exact empty instance, checked by identity, or null counts as no data.
        if(streammetadata != null && streammetadata != com.galrilio.muzicaortodoxa.StreamMetadata.empty())
        {
            String s1 = System.getProperty("line.separator");
            // Example: station Radio and song Hymn give Radio, two line separators, then Hymn.
            if(streammetadata.getSongTitle().length() > 0)
                activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s1).append(s1).append(streammetadata.getSongTitle()).toString();
            else
                activity.trackInfoTitle = item.getTitle();
            String s = "";
            switch(streammetadata.getStreamStatus())
            {
            // A status of 0 maps to offline; every other value maps to online.
            case 0:
                s = activity.getString(com.galrilio.muzicaortodoxa.R.string.metadata_status_offline);
                break;

            default:
                s = activity.getString(com.galrilio.muzicaortodoxa.R.string.metadata_status_online);
                break;
            }
            // The first lines are the status and then current and unique listeners; the peak, max
            // and bitrate lines follow, each after a line separator.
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
        // The dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is released once its answer is shown.
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
