package com.galrilio.muzicaortodoxa;

final class MetadataCallback5
    implements MetadataListener
{

    MetadataCallback5(Radio91834 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    public final void onMetadata(StreamMetadata streammetadata)
    {
        radio.removeDialog(3);
        Radio91834.resetTrackInfo(radio);
        // An absent or empty result shows just the title and leaves the status blank.
        if(streammetadata == null || streammetadata == StreamMetadata.empty())
        {
            radio.infoTitle = item.getTitle();
            radio.infoStatus = "";
        } else
        {
            String s = System.getProperty("line.separator");
            // The song title is appended after a blank line only when it is non-empty.
            if(streammetadata.getSongTitle().length() > 0)
                radio.infoTitle = item.getTitle() + s + s + streammetadata.getSongTitle();
            else
                radio.infoTitle = item.getTitle();
            // Status 0 reads as offline and any other value as online. Each count goes on its own
            // line.
            radio.infoStatus = (streammetadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)) + s + radio.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            }) + s + radio.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            }) + s + radio.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            }) + s + radio.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            });
        }
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoGenre = "";
        radio.infoDescription = item.getDescription();
        Radio91834.applyTrackInfoViews(radio);
        radio.trackInfoDialogShown = true;
        Radio91834.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio91834 radio;
}
