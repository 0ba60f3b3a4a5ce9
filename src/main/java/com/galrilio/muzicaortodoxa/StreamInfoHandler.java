/*
 * Turns a stream-metadata response for one AudioItem into Radio91826's track-info fields and shows
 * dialog 2. Metadata counts as present only when it is non-null and not the shared empty instance.
 * In that case the title gains the current song after a blank line, and trackInfoShoutcast lists
 * status, listeners, peak, maximum and bitrate on separate lines. Otherwise the title is the
 * item's alone and the statistics are blank. Artist, album and year are always blanked.
 */
package com.galrilio.muzicaortodoxa;

final class StreamInfoHandler implements MetadataListener
{

    final Radio91826 radio;
    final AudioItem item;

    StreamInfoHandler(Radio91826 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata streammetadata)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        boolean flag;
        String s;
        // Compared by reference with StreamMetadata.empty(), so only that exact instance counts as
        // absent.
        if(streammetadata != null && streammetadata != StreamMetadata.empty())
            flag = true;
        else
            flag = false;
        if(flag)
            s = streammetadata.getSongTitle();
        else
            s = "";
        // Example: item title Radio and song title Hymn give Radio, two line separators, then
        // Hymn. An empty song title leaves just Radio.
        if(flag && s.length() > 0)
            radio.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(System.getProperty("line.separator")).append(System.getProperty("line.separator")).append(s).toString();
        else
            radio.trackInfoTitle = item.getTitle();
        // Status reads online for any nonzero getStreamStatus and offline for 0. Each count is
        // formatted into its own string resource, joined by the platform line separator.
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
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
