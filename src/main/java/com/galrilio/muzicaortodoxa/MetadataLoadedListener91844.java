/*
 * Turns stream metadata for an item into the track-info fields on Radio91844 and opens the dialog
 * with id 2. It first closes dialog 3 and clears trackInfoLoader. It then builds the title and a
 * status text from the metadata, blanks the fields metadata cannot fill, and resets the scroll.
 */
package com.galrilio.muzicaortodoxa;

final class MetadataLoadedListener91844
    implements MetadataListener
{

    final Radio91844 activity;
    final AudioItem item;

    MetadataLoadedListener91844(Radio91844 radio91844, AudioItem audioitem)
    {
        activity = radio91844;
        this.item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata streammetadata)
    {
        String s;
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        // Null and the StreamMetadata.empty() instance, compared by reference, both leave just the
        // item title and an empty status text.
        if(streammetadata == null || streammetadata == StreamMetadata.empty()){
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else{
            s = System.getProperty("line.separator");
            // A song title goes two separators below the item title; for example, "Radio A" and
            // "Hymn" give "Radio A", a blank line, then "Hymn".
            if(streammetadata.getSongTitle().length() > 0){
                activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streammetadata.getSongTitle()).toString();
            }
            else{
                activity.trackInfoTitle = item.getTitle();
            }
            String s1;
            StringBuilder stringbuilder;
            String s2;
            String s3;
            String s4;
            // Any non-zero status reads as online.
            if(streammetadata.getStreamStatus() != 0){
                s1 = activity.getString(R.string.metadata_status_online);
            } else {
                s1 = activity.getString(R.string.metadata_status_offline);
            }
            stringbuilder = (new StringBuilder()).append(s1).append(s);
            s2 = activity.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            });
            s3 = stringbuilder.append(s2).append(s).toString();
            s4 = activity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            });
            // Five lines result: status, current and unique listeners, peak, max, and bitrate,
            // with no separator after the last.
            activity.trackInfoShoutcast = (new StringBuilder()).append((new StringBuilder()).append((new StringBuilder()).append((new StringBuilder()).append(s3).append(s4).append(s).toString()).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(s).toString()).append(activity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            }))).toString();
        }

        // These are cleared here so values from an earlier track lookup are not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        // ScrollToRunnable3 reads this offset, so the dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
        return;
    }
}
