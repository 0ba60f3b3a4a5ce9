/*
 * Receives stream metadata for an audio item on Radio91834 and fills that activity's track info
 * fields before swapping the loading dialog (3) for the info dialog (2). A missing or empty result
 * leaves only the item's title and a blank status block. Otherwise the song title is placed under
 * the item title, and a status block is built from the online state, listener counts and bitrate.
 * Artist, album and year are blanked in both cases.
 */
package com.galrilio.muzicaortodoxa;

final class MetadataCallback5
    implements MetadataListener
{

    MetadataCallback5(Radio91834 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    public final void onStreamInfo(StreamMetadata streammetadata)
    {
        radio.removeDialog(3);
        radio.pendingLoadTask = null;
        // The check uses identity, so only null or the exact StreamMetadata.empty() instance takes
        // the fallback.
        if(streammetadata == null || streammetadata == StreamMetadata.empty())
        {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else
        {
            String s = System.getProperty("line.separator");
            // With a song title, two line separators leave one blank line between it and the item
            // title.
            if(streammetadata.getSongTitle().length() > 0)
                radio.trackInfoTitle = item.getTitle() + s + s + streammetadata.getSongTitle();
            else
                radio.trackInfoTitle = item.getTitle();
            // A nonzero stream status reads as online; each following value goes on its own line.
            radio.trackInfoShoutcast = (streammetadata.getStreamStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)) + s + radio.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            }) + s + radio.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            }) + s + radio.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            }) + s + radio.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            });
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio91834 radio;
}
