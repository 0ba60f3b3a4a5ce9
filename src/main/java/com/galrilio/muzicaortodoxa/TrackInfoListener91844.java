/*
 * Completes a track-info lookup for Radio91844: closes dialog 3, clears the loader, fills the
 * fields from the item and the returned TrackInfo, and opens dialog 2 scrolled to the top.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoListener91844
    implements TrackInfoListener
{

    final Radio91844 activity;
    final AudioItem item;

    TrackInfoListener91844(Radio91844 radio91844, AudioItem audioitem)
    {
        activity = radio91844;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.getTitle();
        // A null TrackInfo blanks artist, album and year rather than leaving an earlier track's
        // values.
        if(trackinfo != null){
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        }
        else{
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Stream text is always blank on this path, unlike the metadata listener.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
        return;
    }

}
