/*
 * Builds Radio91827's track-info fields from stream metadata for one AudioItem and shows dialog 2.
 * Present metadata, meaning non-null and not the StreamMetadata.empty() instance, adds the song
 * title below the item title and fills a multi-line statistics text. Absent metadata leaves only
 * the item title and blank statistics. The pending load task and pending item are cleared.
 */
package com.galrilio.muzicaortodoxa;

final class StreamInfoHandlerAlt implements MetadataListener
{

    final Radio91827 radio;
    final AudioItem item;

    StreamInfoHandlerAlt(Radio91827 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata streammetadata)
    {
        radio.removeDialog(3);
        radio.itemLoadTask = null;
        boolean flag;
        String s;
        // A reference check, so only the shared empty instance is treated as missing.
        if(streammetadata != null && streammetadata != StreamMetadata.empty())
            flag = true;
        else
            flag = false;
        if(flag)
            s = streammetadata.getSongTitle();
        else
            s = "";
        // Example: Station plus song Chant becomes Station, two line separators, Chant. A blank
        // song title keeps Station alone.
        if(flag && s.length() > 0)
            radio.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(System.getProperty("line.separator")).append(System.getProperty("line.separator")).append(s).toString();
        else
            radio.trackInfoTitle = item.getTitle();
        // Lines appear in a fixed order: online or offline (nonzero status means online), current
        // and unique listeners, peak, maximum, bitrate.
        if(flag)
            radio.trackInfoShoutcast = (new StringBuilder()).append(streammetadata.getStreamStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)).append(System.getProperty("line.separator")).append(radio.getString(R.string.metadata_current_listeners, new Object[] {
            Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
        })).append(System.getProperty("line.separator")).append(radio.getString(R.string.metadata_peak_listeners, new Object[] {
            Integer.valueOf(streammetadata.getPeakListeners())
        })).append(System.getProperty("line.separator")).append(radio.getString(R.string.metadata_max_listeners, new Object[] {
            Integer.valueOf(streammetadata.getMaxListeners())
        })).append(System.getProperty("line.separator")).append(radio.getString(R.string.metadata_bitrate, new Object[] {
            Integer.valueOf(streammetadata.getBitrate())
        })).toString();
        else
            radio.trackInfoShoutcast = "";
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // The description always comes from the item, and the scroll restarts at 0 before the
        // dialog opens.
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
