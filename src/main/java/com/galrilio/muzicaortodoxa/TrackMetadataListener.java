/*
 * Receives fetched track info for an item of a Radio91848 activity, removes dialog 3, clears
 * trackInfoTask and shows dialog 2 with the results. The title and description always come from
 * the item. Artist, album and year come from the info, or are blanked when the info is null. The
 * stream field is always blank.
 */
package com.galrilio.muzicaortodoxa;

final class TrackMetadataListener
    implements TrackInfoListener
{
    TrackMetadataListener(Radio91848 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        if (info != null)
        {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

    final Radio91848 activity;
    final AudioItem item;
}
