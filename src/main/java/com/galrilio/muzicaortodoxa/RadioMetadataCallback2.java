/*
 * Builds and shows stream info for one AudioItem once stream metadata arrives. A usable result
 * puts the song title below the item title and fills trackInfoShoutcast with an online or offline
 * status followed by listener counts and bitrate. Otherwise only the item title is used and the
 * stream text is empty. In every case artist, album and year are cleared, and dialog 2 is shown
 * last.
 */
package com.galrilio.muzicaortodoxa;

final class RadioMetadataCallback2 implements MetadataListener
{

    final Radio91846 radio;
    final AudioItem item;

    RadioMetadataCallback2(Radio91846 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    public final void onStreamInfo(StreamMetadata streammetadata)
    {
        radio.removeDialog(3);
        radio.asyncTask = null;
        // The test uses identity, so a metadata object that equals StreamMetadata.empty() but is a
        // different instance still takes this branch.
        if (streammetadata != null && streammetadata != StreamMetadata.empty())
        {
            // Parts are joined with the platform line separator. Example: item title X with song
            // title Y gives X, an empty line, then Y; an empty song title leaves just X.
            String s = System.getProperty("line.separator");
            String s1;
            if (streammetadata.getSongTitle().length() > 0)
                radio.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streammetadata.getSongTitle()).toString();
            else
                radio.trackInfoTitle = item.getTitle();
            // Any nonzero stream status counts as online.
            if (streammetadata.getStreamStatus() != 0)
                s1 = radio.getString(R.string.metadata_status_online);
            else
                s1 = radio.getString(R.string.metadata_status_offline);
            // Produces five lines: status, current and unique listeners, peak listeners, max
            // listeners and bitrate, with no trailing separator.
            radio.trackInfoShoutcast = (new StringBuilder()).append(s1).append(s).append(radio.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(s).append(radio.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(s).append(radio.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(s).append(radio.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        } else
        {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updateNowPlaying();
        radio.showDialog(2);
    }
}
